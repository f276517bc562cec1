/*
 * A GridView that adds nothing but the constructor the layout inflater needs.
 */
package net.ralrovo.market;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The products grid of layout grid_product. */
public class ProductGridView extends GridView {

	public ProductGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
