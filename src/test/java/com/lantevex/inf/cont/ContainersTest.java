/*
 * Exercises the container classes directly, with no network. A Queue takes items in and out in
 * order, and a FidLinkedList is edited through FidListIterator positions. The contents helper
 * walks the list from head using current and next, and the tests compare its joined text after
 * each edit.
 */
package com.lantevex.inf.cont;

import static org.junit.Assert.*;

import org.junit.Test;

/** Queue growth and FidLinkedList insertion, removal and iteration. */
public class ContainersTest {

    @Test
    public void queueGrowsAndStaysFirstInFirstOut() {
        // One item is taken out before the queue is filled, so the seven later puts follow an
        // earlier get. They must come back in put order, and get returns null once all are taken.
        Queue queue = new Queue(2, 3);
        queue.put("a");
        assertEquals("a", queue.get());
        for (int i = 0; i < 7; ++i) {
            queue.put(Integer.valueOf(i));
        }
        assertEquals(7, queue.count());
        for (int i = 0; i < 7; ++i) {
            assertEquals(Integer.valueOf(i), queue.get());
        }
        assertNull(queue.get());
        assertTrue(queue.isEmpty());
    }

    static String contents(FidLinkedList list) {
        StringBuilder text = new StringBuilder();
        FidListIterator i = list.head();
        // An empty list gives a head iterator whose current is null, and this check keeps the
        // do-while from appending that null. For the elements 1, 2, 3 the loop appends each one
        // and stops when next returns false, giving "123".
        if (i.current() != null) {
            do {
                text.append(i.current());
            } while (i.next());
        }
        return text.toString();
    }

    @Test
    public void linkedListAddsAroundIteratorsAndRemoves() {
        FidLinkedList list = new FidLinkedList();
        list.addAfter(list.tail(), "2");
        list.addAfter(list.tail(), "3");
        list.addBefore(list.head(), "1");
        assertEquals("123", contents(list));

        FidListIterator middle = list.head();
        middle.next();
        // removeAt returns true the first time and false when the same iterator is passed again.
        // It also returns false on an empty list, even when given an iterator from another list.
        assertTrue(list.removeAt(middle));
        assertFalse("already removed", list.removeAt(middle));
        assertEquals("13", contents(list));
        assertFalse(new FidLinkedList().removeAt(list.head()));

        FidListIterator last = list.tail();
        // prev from the tail moves onto "1", so addAfter puts "2" back between "1" and "3".
        assertTrue(last.prev());
        list.addAfter(last, "2");
        assertEquals("123", contents(list));
        assertEquals(3, list.count());
        list.removeAt(list.head());
        list.removeAt(list.tail());
        list.removeAt(list.head());
        assertTrue(list.isEmpty());
        list.addAfter(list.tail(), "x");
        assertEquals("x", contents(list));

        // Iterators taken from an empty list keep adding at the ends.
        FidLinkedList fresh = new FidLinkedList();
        FidListIterator end = fresh.tail();
        // After "a" is added, the same end iterator still adds after it, giving "ab" rather than
        // "ba".
        assertTrue(fresh.addAfter(end, "a"));
        assertTrue(fresh.addAfter(end, "b"));
        assertEquals("ab", contents(fresh));
        FidLinkedList other = new FidLinkedList();
        FidListIterator start = other.head();
        // Each addBefore through start goes in front of the current first element, so adding "b"
        // and then "a" yields "ab".
        other.addBefore(start, "b");
        other.addBefore(start, "a");
        assertEquals("ab", contents(other));
        assertEquals(2, other.count());
    }
}
