package com.alnofen.client.preferences;

import com.alnofen.commons.lobby.Faction;
import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.annotation.OptBoolean;

import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** Matchmaker preferences: the selected factions. */
public class MatchmakerPrefs {
    /**
     * All four factions are selected by default. The list is observable, so bound views follow any
     * change to it.
     */
    private final ListProperty<Faction> factions = new SimpleListProperty<>(FXCollections.observableArrayList(
            Faction.AEON, Faction.CYBRAN, Faction.UEF, Faction.SERAPHIM));

    public ObservableList<Faction> getFactions() { return factions.get(); }
    public ListProperty<Faction> factionsProperty() { return factions; }

    /** The saved list replaces the default one (merged, it came back longer at every start). */
    @JsonMerge(OptBoolean.FALSE)
    public void setFactions(List<Faction> factions) { this.factions.setAll(factions); }
}
