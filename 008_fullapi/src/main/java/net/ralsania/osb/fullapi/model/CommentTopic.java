/*
 * Reads a comment topic's uid and topic_path, the same key CommentThread exposes, plus counts of
 * active and resolved threads as OptionalInt through getInt.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface CommentTopic extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> topicPath() {
    return getString("topic_path");
  }

  default OptionalInt threadsActiveCount() {
    return getInt("threads_active_count");
  }

  default OptionalInt threadsResolvedCount() {
    return getInt("threads_resolved_count");
  }
}
