/*
 * Paints the line_divider drawable just below each child that is currently attached, spanning the
 * list's width minus its left and right padding. Drawing happens in onDrawOver and no item offsets
 * are reserved, so the line sits over whatever lies below the child.
 */
package com.talneria.shadowsocks.ui.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talneria.shadowsocks.R

class SimpleDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable = context.resources.getDrawable(R.drawable.line_divider)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left: Int = parent.paddingLeft
        val right: Int = parent.width - parent.paddingRight
        val childCount: Int = parent.childCount
        var i: Int = 0
        while (i < childCount) {
            val child: View = parent.getChildAt(i)
            val params: RecyclerView.LayoutParams = child.layoutParams as RecyclerView.LayoutParams
            // For a child bottom of 200, a bottom margin of 4 and an intrinsic height of 2, the
            // bounds run from 204 to 206.
            val top: Int = child.bottom + params.bottomMargin
            val bottom = top + mDivider.intrinsicHeight
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
            ++i
        }
    }
}
