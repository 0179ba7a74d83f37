/*
 * Moves items from the receive side to the send side in three stages: add puts an item into
 * incoming, pushTasks moves incoming to waiting, and pullTasks moves waiting to working, which the
 * sender iterates. Connection calls pushTasks and pullTasks while holding its stateLocker.
 */
package renvinia.nettoolsmisc;

import java.util.Iterator;
import java.util.LinkedList;

class CrossQueue<E extends IReleasable>
{
	private LinkedList<E> mIncoming = new LinkedList<>();
	private LinkedList<E> mWaiting = new LinkedList<>();
	private LinkedList<E> mWorking = new LinkedList<E>();

	public void clear()
	{
		mIncoming.clear();
		mWaiting.clear();
		mWorking.clear();
	}

	public void add(E aItem)
	{
		mIncoming.add(aItem);
	}

	public void pushTasks()
	{
		// When the target list is empty the two lists are swapped, which moves everything without
		// copying; otherwise the items are appended in order and the source is cleared.
		if(mWaiting.isEmpty())
		{
			LinkedList<E> tmp = mWaiting;
			mWaiting = mIncoming;
			mIncoming = tmp;
		}
		else
		{
			mWaiting.addAll(mIncoming);
			mIncoming.clear();
		}
	}

	public boolean isWorkingQueueEmpty()
	{
		return mWorking.isEmpty();
	}

	public void pullTasks()
	{
		if(mWorking.isEmpty())
		{
			LinkedList<E> tmp = mWaiting;
			mWaiting = mWorking;
			mWorking = tmp;
		}
		else
		{
			mWorking.addAll(mWaiting);
			mWaiting.clear();
		}
	}

	public Iterator<E> iterator()
	{
		return mWorking.iterator();
	}

	public void releaseIncomings()
	{
		while(!mIncoming.isEmpty())
		{
			mIncoming.poll().release();
		}
	}

	public void releaseWorkings()
	{
		// Releases the working list and then the waiting list, leaving both empty.
		while(!mWorking.isEmpty())
		{
			mWorking.poll().release();
		}

		while(!mWaiting.isEmpty())
		{
			mWaiting.poll().release();
		}
	}
}
