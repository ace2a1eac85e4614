/*
 * Shows a fixed list of Post values in a RecyclerView, one item_post row per post.
 * onCreateViewHolder inflates a row, PostViewHolder looks up its three TextViews once, and
 * onBindViewHolder fills them each time a row is bound. The row count always equals the list's
 * size.
 */
package com.prilelor.samachar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prilelor.samachar.R
import com.prilelor.samachar.model.Post

class PostAdapter(private val postList: List<Post>) :
    RecyclerView.Adapter<PostAdapter.PostViewHolder>() {

    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvPostTitle)
        val tvDate: TextView = itemView.findViewById(R.id.tvPostDate)
        val tvStatus: TextView = itemView.findViewById(R.id.tvPostStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        // The parent is passed only for layout params; false leaves attaching the row to
        // RecyclerView.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_post, parent, false)
        return PostViewHolder(view)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = postList[position]
        holder.tvTitle.text = post.title
        holder.tvDate.text = post.date
        holder.tvStatus.text = post.status

        // Change status color based on status
        if (post.status == "Published") {
            // The match is exact and case-sensitive, so "published" or any other value gets
            // orange.
            holder.tvStatus.setTextColor(holder.itemView.context.resources.getColor(R.color.teal_700))
        } else {
            // Both branches set a colour because recycled holders keep the colour from their last
            // bind.
            holder.tvStatus.setTextColor(holder.itemView.context.resources.getColor(R.color.bongo_orange))
        }
    }

    override fun getItemCount(): Int = postList.size
}
