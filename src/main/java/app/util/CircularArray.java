/*
 * Fixed-size ring buffer that keeps the most recent values. addOverwrite drops the oldest element
 * when the buffer is full, poll removes from the head, and toList copies the contents oldest
 * first. head indexes the oldest element and tail the next free slot. One slot is always left
 * unused, so head equal to tail means empty.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class CircularArray<T> {

    public int tail = 0;
    public int head = 0;

    public Object[] elements;
    public int capacity;

    public CircularArray(int capacity) {
        elements = null;
        this.capacity = 0;

        if(capacity < 1) {
            throw new Error("can't construct a circlearray less than 1 elements");
        }

        // The extra slot separates full from empty. A requested capacity of 3 allocates 4 slots,
        // and the capacity field holds 4.
        elements = new Object[capacity+1];
        this.capacity = capacity+1;
        tail = head = 0;
    }

    public final void advanceTail() {
        tail = (tail+1) % capacity;
    }

    public boolean isEmpty() {
        return (tail == head);
    }

    public boolean isFull() {
        return ((tail+1) % capacity == head);
    }

    public final int lastIndex() {
        return (tail != 0) ? tail-1 : capacity-1;
    }

    public Object poll() {
        if(isEmpty()) {
            return null;
        }

        Object ret = elements[head];
        elements[head] = null;
        advanceHead();

        return ret;

    }

    /**
     * @return Number of elements in the array
     */
    public int size() {
        // Wraps when tail is behind head. Example: with capacity field 4, head 3 and tail 1, the
        // size is 1 - 3 + 4 = 2.
        return tail >= head ? (tail-head) : (tail-head+capacity);
    }

    public final void advanceHead() {
        head = (head+1) % capacity;
    }

    @SuppressWarnings("unchecked")
    public List<T> toList() {
        if (elements != null && elements.length != 0) {
            int size = size();
            List<T> ret = new ArrayList<T>(size);
            for (int i = 0; i < size; ++i) {
                ret.add((T) elements[(head+i) % capacity]);
            }
            return ret;
        }

        return null;
    }

    public Object addOverwrite(T token) {
        Object discard = null;

        // When the buffer is full, the head element is polled first so the tail never runs onto
        // it. That element is returned; otherwise the result is null.
        if(isFull()) {
            discard = poll();
        }

        advanceTail();
        // lastIndex is the slot just before the advanced tail, so the token lands where tail
        // pointed before the call.
        elements[lastIndex()] = token;

        return discard;
    }

}
