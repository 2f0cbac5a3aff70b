/*
 * One row of PapillonsSoA.soa(): topic_cd and important are single values, while baseline_visits,
 * soa_grp and visits are string lists read with getStringList.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface PapillonsSoAItem extends ApiResource {
    default Optional<String> topicCd() {
        return getString("topic_cd");
    }

    default Optional<Boolean> important() {
        return getBoolean("important");
    }

    default List<String> baselineVisits() {
        return getStringList("baseline_visits");
    }

    default List<String> soaGrp() {
        return getStringList("soa_grp");
    }

    default List<String> visits() {
        return getStringList("visits");
    }
}
