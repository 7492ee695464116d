/*
 * Tracks which books are selected while the bookshelf is in edit mode, mapping each book id to its
 * position. Area-based counts and clears look at each stored Position's area, so one map serves
 * every shelf area.
 */
package com.zalratec.modal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 书架编辑模式下选中的书：书籍id → 位置
 */
public class BookshelfSelectBooks {

    /**
     * LinkedHashMap keeps ids in the order they were first selected. Putting an id that is already
     * present replaces its position but keeps its place in that order.
     */
    public LinkedHashMap<String, Bookshelf.Position> selected = new LinkedHashMap<String, Bookshelf.Position>();

    public void put(String id, Bookshelf.Position position) {
        selected.put(id, position);
    }

    public void remove(String id) {
        selected.remove(id);
    }

    public boolean containsKey(String id) {
        return selected.containsKey(id);
    }

    public int size() {
        return selected.size();
    }

    public void clear() {
        selected.clear();
    }

    /** 清除某个区域的选择 */
    public void clear(int area) {
        // Removing through the values iterator drops whole entries while looping, without a
        // ConcurrentModificationException.
        Iterator<Bookshelf.Position> it = selected.values().iterator();
        while (it.hasNext()) {
            if (it.next().getArea() == area) {
                it.remove();
            }
        }
    }

    /** 某个区域选中的书数 */
    public int getSelectNum(int area) {
        int num = 0;
        for (Bookshelf.Position position : selected.values()) {
            if (position.getArea() == area) {
                num++;
            }
        }
        return num;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change the selection.
     */
    public Map<String, Bookshelf.Position> getAll() {
        return selected;
    }
}
