/*
 * One link of a NodeQueue, holding a value and its successor.
 */
package unnamed;

final class QueueNode
{

	public QueueNode(final NodeQueue _nodeQueue, final Object _value)
	{
		value = _value;
	}

	Object value;
	QueueNode next;
}
