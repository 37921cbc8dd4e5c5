/*
 * Keeps outgoing events in a FIFO whose head can be borrowed while its request runs. borrowFirst
 * marks the head as current, completeFirst releases and removes it, and returnFirst releases it in
 * place. Only one event may be borrowed at a time, and both release calls throw
 * IllegalStateException for any other instance. Every method locks the queue.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;

import java.util.Iterator;
import java.util.LinkedList;

public class QueueManager<T extends ToServerEvent> {

	private LinkedList<T> mList = new LinkedList<T>();
	/**
	 * The borrowed head, which stays in mList; null when no request is running.
	 */
	private T mCurEvent;

	synchronized public void add(T event) {
		mList.addLast(event);
	}
	synchronized public void addFirst(T event) {
		mList.addFirst(event);
	}

	/**
	 * getFirst throws NoSuchElementException on an empty list, so callers check isProccessable
	 * first.
	 */
	synchronized public T borrowFirst() {
		if (mCurEvent != null) {
			throw new IllegalStateException("Existing running command: "
					+ mCurEvent);
		}
		mCurEvent = mList.getFirst();
		return mCurEvent;
	}

	/**
	 * Removes the first element, so the borrowed event must still be the head.
	 */
	synchronized public void completeFirst(T event) {
		returnFirst(event);
		mList.removeFirst();
	}
	
	synchronized public EmergencyToEvent containsEventsFor(final String groupId, String eventType) {
		for (T et : mList) {
			if (et.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
				EmergencyToEvent emServerEvent = (EmergencyToEvent) et;
				// && binds tighter than ||, so an empty type matches any emergency event of the
				// group, while another type also needs delayed set.
				if (groupId.equals(emServerEvent.group_id) && (emServerEvent.delayed == true && emServerEvent.eventType.equals(eventType) || eventType.equals(""))) {
					return emServerEvent;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a copy of the list, taken under the queue's lock.
	 */
	synchronized public LinkedList<T> getAllEvent() {
		return new LinkedList<T>(mList);
	}
	
	synchronized public boolean isEmpty() {
		// A borrowed head is not counted as pending: a list holding only the borrowed head reads
		// as empty.
		return mList.isEmpty() || (mCurEvent != null && mList.size() == 1);
	}

	synchronized public boolean isProccessable() {
		return !isEmpty() && mCurEvent == null;
	}

	synchronized public void markForResend() {
		for (T et : mList) {
			if (et.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
				((EmergencyToEvent) et).delayed = true;
				// The sms part takes precedence; the email part changes only when there is no sms
				// part.
				if(((EmergencyToEvent) et).smsEvent != null){
					((EmergencyToEvent) et).smsEvent.type = "record";
				} else if(((EmergencyToEvent) et).emailEvent != null){
					((EmergencyToEvent) et).emailEvent.type = "record";
				}
			}
		}
	}

	synchronized public void removeAllEventsExceptEmergencyEvent() {
		Iterator<T> iterator = mList.iterator();
		while (iterator.hasNext()) {
			T next = iterator.next();
			// Kept are events whose response type is EmergencyFromEvent, and the borrowed event,
			// which completeFirst or returnFirst still expects at the head.
			if (next != mCurEvent && !next.getFromClass().getSimpleName().equals(EmergencyFromEvent.class.getSimpleName())) {	
				iterator.remove();
			}
		}
	}

	synchronized public void returnFirst(T event) {
		// The check uses instance identity, not equals.
		if (mCurEvent == null || mCurEvent != event) {
			throw new IllegalStateException();
		}
		mCurEvent = null;
	}

	synchronized public void updateEmergencyId(long emergency_id, String groupId) {
		for (T et : mList) {
			if (et.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
				if(groupId.equals(((EmergencyToEvent)et).group_id))
					((EmergencyToEvent)et).emergency_id = emergency_id;
			}
		}
	}
}
