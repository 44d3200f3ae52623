// Stand-in for the ActionBar-PullToRefresh fork's DialogHeaderTransformer (header inside dialogs).
package uk.co.senab.actionbarpulltorefresh.library;

/** Header transformer used with R.layout.dialog_header; adds nothing to the base behaviour. */
public class DialogHeaderTransformer extends HeaderTransformer {
}
