/*
 * Declares what a query filter widget must offer: a JavaFX Node through Controller, its current
 * filter as an optional list of qbuilders conditions, change listeners, a settable title and a
 * reset.
 */
package com.alnofen.client.query;

import com.alnofen.client.fx.Controller;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public interface FilterNodeController extends Controller<Node> {

    Optional<List<Condition>> getCondition();

    void addQueryListener(InvalidationListener queryFilter);

    void setTitle(String title);

    void clear();
}
