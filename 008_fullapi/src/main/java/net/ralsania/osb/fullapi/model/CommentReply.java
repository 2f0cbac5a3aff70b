/*
 * Reads one reply in a comment thread, the element type of replies() on CommentThread, and carries
 * a thread uid in comment_thread_uid. Author fields and the created and modified timestamps stay
 * raw strings.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CommentReply extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> commentThreadUid() {
    return getString("comment_thread_uid");
  }

  default Optional<String> text() {
    return getString("text");
  }

  default Optional<String> authorId() {
    return getString("author_id");
  }

  default Optional<String> authorDisplayName() {
    return getString("author_display_name");
  }

  default Optional<String> createdAt() {
    return getString("created_at");
  }

  default Optional<String> modifiedAt() {
    return getString("modified_at");
  }
}
