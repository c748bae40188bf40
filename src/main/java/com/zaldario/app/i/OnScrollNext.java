/*
 * Callback that scroll listeners call to request the next page.
 */
package com.zaldario.app.i;

public interface OnScrollNext {

    void scrollNext();
}
