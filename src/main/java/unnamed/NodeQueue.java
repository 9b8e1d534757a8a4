/*
 * A singly linked first-in first-out queue: values are appended at the tail and removed from the
 * head.
 */
package unnamed;

public final class NodeQueue
{

	public final void addLast(final Object object)
	{
		if(_lastNode == null)
		{
			_lastNode = new QueueNode(this, object);
			_firstNode = _lastNode;
		}
		else
		{
			final QueueNode queueNode = new QueueNode(this, object);
			_lastNode.next = queueNode;
			_lastNode = queueNode;
		}
		_size++;
	}

	public final Object getLast()
	{
		// getLast and getFirst need a non-empty queue.
		return _lastNode.value;
	}

	public final Object getFirst()
	{
		return _firstNode.value;
	}

	public final void removeFirst()
	{
		// Removing the only element clears both ends, so the next addLast starts afresh.
		if(_size > 1)
			_firstNode = _firstNode.next;
		else
			_lastNode = _firstNode = null;
		_size--;
	}

	private QueueNode _lastNode;
	private QueueNode _firstNode;
	private int _size;
}
