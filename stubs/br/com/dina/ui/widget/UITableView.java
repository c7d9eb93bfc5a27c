/*
 * Stand-in for br.com.dina.ui.widget.UITableView (the "UITableView" grouped-list widget, served by
 * no registry here). The app only declares fields of this type and never makes or calls one, so
 * the type is all there is.
 */
package br.com.dina.ui.widget;

public class UITableView {
}
