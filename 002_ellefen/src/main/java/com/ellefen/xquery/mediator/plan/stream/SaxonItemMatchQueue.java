package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.Value;

/**
 * Queue of saxon item
 */
final class SaxonItemMatchQueue extends MatchQueue {


	/**
	 * Queued items.
	 */
	private Item[] queue;
	/**
	 * Index of head of the queue
	 */
	private int startIx;
	/**
	 * Index of the end of the queue
	 */
	private int endIx = 0;
	
	
	public SaxonItemMatchQueue() {
		startIx = 0;
		clearQueue();
	}
	
	/**
	 * Insert a new element in the queue
	 * @param itemToPush Item to push
	 */
	public void push(Item itemToPush) {
		
		// The array starts empty and grows as length * 2 + 1: 0, 1, 3, 7, 15.
		if (endIx == queue.length) {
			Item[] prevQueue = queue;
			queue = new Item[prevQueue.length * 2 + 1];
			System.arraycopy(prevQueue, 0, queue, 0, prevQueue.length);
		}
		queue[endIx++] = itemToPush;
		hasItems = true;
	}

	
	/**
	 * Remove the head of the queue
	 * @return The element at the head of the queue.
	 */
	public Item popAsItem() {
		assert endIx - startIx > 0;
		Item result = queue[startIx];
		// The popped slot is cleared so the queue holds no reference to the item.
		queue[startIx++] = null;	
        hasItems = endIx - startIx != 0;
		// Indices reset once the queue empties, so later pushes reuse the array from the start.
		if (! hasItems) {
			endIx = 0;
			startIx = 0;
		}
		return result;
	}

	
	/**
	 * Remove the head of the queue
	 * @return The element at the head of the queue.
	 */
	public Value popAsValue() {
		assert endIx - startIx > 0;
		Item result = queue[startIx];
		queue[startIx++] = null;	
        hasItems = endIx - startIx != 0;
		if (! hasItems) {
			endIx = 0;
			startIx = 0;
		}
		return Value.asValue(result);
	}

	
	
	/**
	 * Clear the content of the queue.
	 */
	public void clearQueue()  {
		queue = new Item[0];
		endIx = 0;
		startIx = 0;
		hasItems = false;
	}

}
