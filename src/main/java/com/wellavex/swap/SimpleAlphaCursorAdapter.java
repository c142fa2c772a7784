/*
 * Cursor adapter that also supplies fast-scroll sections by delegating to an AlphabetIndexer over
 * one cursor column; each SectionIndexer method falls back to 0 or an empty section array when no
 * indexer was built.
 */
package com.wellavex.swap;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

public class SimpleAlphaCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	
	private SectionIndexer indexer;
	
	public SimpleAlphaCursorAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		
		// A negative column disables indexing; otherwise the sections are # followed by A to Z, 27
		// in all.
		if (alphaColumn >= 0){
			indexer = new AlphabetIndexer(c, alphaColumn, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
	}
	
	@Override
    public int getPositionForSection(int section) {
        return indexer != null ? indexer.getPositionForSection(section) : 0;
    }
 
    @Override
    public int getSectionForPosition(int position) {
        return indexer != null ? indexer.getSectionForPosition(position) : 0;
    }
 
    @Override
    public Object[] getSections() {
        return indexer != null ? indexer.getSections() : new Object[0];
    }
}
