package com.zenvero.container;

/**
 * Doubly linked list whose nodes and elements come from a pool. Elements are made once by
 * createElement, given back to the pool with clearElement when removed, and reused by the next
 * push_back or insert, so a running list allocates nothing until its pool runs dry.
 */
public abstract class PooledDoubleLinkedList<T> {

	private final class Node {
		T element;
		Node prev;
		Node next;
	}

	private final int mPoolGrowth;
	private final Object mElementContext;
	private Node mHead;
	private Node mTail;
	private Node mPool; // Free nodes, chained through next

	/**
	 * @param initialPoolSize Elements made at once
	 * @param poolGrowth Elements made each time the pool runs dry
	 * @param elementContext Handed to createElement, clearElement and destroyElement
	 */
	public PooledDoubleLinkedList(int initialPoolSize, int poolGrowth, Object elementContext) {
		mPoolGrowth = poolGrowth;
		mElementContext = elementContext;
		growPool(initialPoolSize);
	}

	/**
	 * createElement runs once for each pooled node. clearElement runs on every remove, before the
	 * node goes back to the pool.
	 */
	protected abstract T createElement(Object elementContext);
	protected abstract void clearElement(T obj, Object elementContext);
	protected abstract void destroyElement(T obj, Object elementContext);

	/**
	 * Appends a pooled element at the end of the list.
	 *
	 * @return the appended element
	 */
	public T push_back() {
		Node node = obtain();
		node.prev = mTail;
		if (mTail != null) {
			mTail.next = node;
		} else {
			mHead = node;
		}
		mTail = node;
		return node.element;
	}

	/**
	 * With poolGrowth of zero or less, an empty pool stays empty and node below is null, so
	 * poolGrowth must be positive once the initial elements are all in use.
	 */
	private Node obtain() {
		if (mPool == null) {
			growPool(mPoolGrowth);
		}
		Node node = mPool;
		mPool = node.next;
		// Drops the free-chain link, so a node pushed at the back ends the list with next null.
		node.next = null;
		return node;
	}

	private void growPool(int count) {
		for (int i = 0; i < count; i++) {
			Node node = new Node();
			node.element = createElement(mElementContext);
			// Pushed on the front of the free chain; the order among free nodes does not matter.
			node.next = mPool;
			mPool = node;
		}
	}

	/**
	 * Walks the list; it holds a current node that first() and next() move.
	 */
	public final class Iterator {
		private Node mCurrent;

		/** @return the first element, or null when the list is empty */
		public T first() {
			mCurrent = mHead;
			return (mCurrent != null) ? mCurrent.element : null;
		}

		/** @return the element after the current one, or null past the end */
		public T next() {
			if (mCurrent != null) {
				mCurrent = mCurrent.next;
			}
			return (mCurrent != null) ? mCurrent.element : null;
		}

		/**
		 * Puts a pooled element before the current one (at the end when past it).
		 *
		 * @return the inserted element
		 */
		public T insert() {
			// Before first() is called, or once next() has passed the end, there is no current
			// node, so the element goes at the tail.
			if (mCurrent == null) {
				return push_back();
			}
			Node node = obtain();
			node.next = mCurrent;
			node.prev = mCurrent.prev;
			if (mCurrent.prev != null) {
				mCurrent.prev.next = node;
			} else {
				mHead = node;
			}
			// The current node stays the same, so a following next() moves past the inserted
			// element, not onto it.
			mCurrent.prev = node;
			return node.element;
		}

		/**
		 * Unlinks the current element and gives it back to the pool; the one after it becomes
		 * current.
		 */
		public void remove() {
			// Needs a current element: call only after first() or next() returned non-null.
			Node node = mCurrent;
			// The successor becomes current, so a following next() returns the element after it.
			mCurrent = node.next;
			if (node.prev != null) {
				node.prev.next = node.next;
			} else {
				mHead = node.next;
			}
			if (node.next != null) {
				node.next.prev = node.prev;
			} else {
				mTail = node.prev;
			}
			// Cleared before it rejoins the pool, so the next push_back or insert gets a cleared
			// element.
			clearElement(node.element, mElementContext);
			node.prev = null;
			node.next = mPool;
			mPool = node;
		}
	}
}
