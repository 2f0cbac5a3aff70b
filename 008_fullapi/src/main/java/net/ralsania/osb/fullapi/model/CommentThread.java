/*
 * Reads a comment thread: its text, its topic_path, author, status and timestamps, and its replies
 * as CommentReply views. Status comes back as a raw string rather than a CommentThreadStatus, so
 * matching it against ACTIVE or RESOLVED is left to callers.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CommentThread extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> text() {
    return getString("text");
  }

  default Optional<String> topicPath() {
    return getString("topic_path");
  }

  default Optional<String> authorId() {
    return getString("author_id");
  }

  default Optional<String> authorDisplayName() {
    return getString("author_display_name");
  }

  default Optional<String> status() {
    return getString("status");
  }

  default Optional<String> createdAt() {
    return getString("created_at");
  }

  default Optional<String> modifiedAt() {
    return getString("modified_at");
  }

  /**
   * Paired with status_modified_by; both stay raw strings, apart from the general modified_at.
   */
  default Optional<String> statusModifiedAt() {
    return getString("status_modified_at");
  }

  default Optional<String> statusModifiedBy() {
    return getString("status_modified_by");
  }

  default List<CommentReply> replies() {
    return getList("replies", CommentReply.class);
  }
}
