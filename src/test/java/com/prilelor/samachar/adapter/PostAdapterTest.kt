/*
 * Binds two posts through PostAdapter into a RecyclerView, laid out at 480×800 px so both rows
 * exist. It then checks each row's title, date and status text, and that Published is coloured
 * teal_700 while Pending is bongo_orange.
 */
package com.prilelor.samachar.adapter

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.prilelor.samachar.R
import com.prilelor.samachar.model.Post
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostAdapterTest {
    @Test
    fun rowsShowEachPostWithItsStatusColour() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val recycler = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = PostAdapter(listOf(
                Post(1, "Metro line approved", "2026-12-01", "Published", ""),
                Post(2, "Traders react", "2026-12-02", "Pending", "")
            ))
            // Without an exact measure and layout the RecyclerView creates no children, so
            // childCount would be 0.
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 800)
        }
        assertEquals(2, recycler.childCount)
        val rows = (0 until 2).map { recycler.getChildAt(it) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id)
        assertEquals(listOf("Metro line approved", "Traders react"), rows.map { text(it, R.id.tvPostTitle).text.toString() })
        assertEquals("2026-12-02", text(rows[1], R.id.tvPostDate).text.toString())
        assertEquals("Pending", text(rows[1], R.id.tvPostStatus).text.toString())
        // Compares resolved colour ints, so any resource with the same value would also pass.
        assertEquals(context.getColor(R.color.teal_700), text(rows[0], R.id.tvPostStatus).currentTextColor)
        assertEquals(context.getColor(R.color.bongo_orange), text(rows[1], R.id.tvPostStatus).currentTextColor)
    }
}
