package com.alnofen.client.filter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The range slider filter that the range slider view gets from the controller factory. */
@Component
@Scope("prototype")
public class RangeSliderFilterController<T> extends AbstractRangeSliderFilterController<T> {
}
