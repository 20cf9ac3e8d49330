/*
 * Callback contract told through a PageEvent when a page opens or closes.
 */
package com.solvero.util;

import java.util.EventListener;

public interface PageListener  extends EventListener {
		
	public void onPageOpened(PageEvent pageEvent);

	public void onPageClosed(PageEvent pageEvent);
		
}
