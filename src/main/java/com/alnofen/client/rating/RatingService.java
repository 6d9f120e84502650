/*
 * Declares a single operation that scores a replay's quality as a double.
 */
package com.alnofen.client.rating;

import com.alnofen.client.domain.ReplayBean;

public interface RatingService {

    double calculateQuality(ReplayBean replay);

}
