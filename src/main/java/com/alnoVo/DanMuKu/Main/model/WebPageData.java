/*
 * Plain holder of the web page's title and the address it opens.
 */
package com.alnoVo.DanMuKu.Main.model;

/** The argument of the web page (view 1805). */
public class WebPageData {
    public String title;
    public String url;
}
