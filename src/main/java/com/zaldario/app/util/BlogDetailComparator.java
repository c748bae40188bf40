/*
 * Orders LocalBlogDetail objects by blog ID, highest first.
 */
package com.zaldario.app.util;

import com.zaldario.app.bean.LocalBlogDetail;

import java.util.Comparator;

public class BlogDetailComparator implements Comparator<LocalBlogDetail> {

  @Override
  public int compare(LocalBlogDetail blog1, LocalBlogDetail blog2) {
    // A smaller ID on the left gives 1, so IDs 5 and 9 sort as 9, 5; equal IDs give 0.
    return blog1.getBlogId() == blog2.getBlogId() ? 0 :
      blog1.getBlogId() < blog2.getBlogId() ? 1 : -1;
  }

}
