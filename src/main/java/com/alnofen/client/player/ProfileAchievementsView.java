/*
 * Shows a player's achievements as a JavaFX page with a title and retry button, a search field,
 * four summary tiles and a list of achievement cards. show() stores the achievements, refreshes
 * the tiles from the whole set and rebuilds the list rows. Typing in the search field or resizing
 * the list across 760 pixels rebuilds only the rows. Unlocked achievements are listed before
 * locked ones, each group under its own heading. Cells build fresh cards on each update, and icon
 * images are shared through a map keyed by URL.
 */
package com.alnofen.client.player;

import com.alnofen.client.i18n.I18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

final class ProfileAchievementsView extends VBox {
    /**
     * columns is 1 or 2; the width listener sets it, renderRows uses it to split each group into
     * lines, and the cell layout uses it to size cards.
     */
    private final I18n i18n; private final TextField search = new TextField(); private final VBox summary = new VBox(); private final ListView<Row> rows = new ListView<>(); private int columns = 1;
    /**
     * Cached images let recreated cells reuse an already loading Image instead of fetching the URL
     * again; entries are never removed. Before show() runs, all is empty, so the list shows both
     * headings, each followed by the empty message.
     */
    private final Map<String, Image> images = new HashMap<>(); private List<PlayerProfileData.Achievement> all = List.of();
    private final ProfileUi.Metric unlockedCount; private final ProfileUi.Metric lockedCount; private final ProfileUi.Metric experience; private final ProfileUi.Metric recentAchievement;
    /**
     * The refresh callback runs only when the retry button is pressed.
     */
    ProfileAchievementsView(I18n i18n, Runnable refresh) { super(16); this.i18n=i18n; getStyleClass().add("profile-hub-page"); setMinHeight(0);
        unlockedCount=new ProfileUi.Metric(i18n.get("profile.achievements.unlocked")); lockedCount=new ProfileUi.Metric(i18n.get("profile.achievements.locked")); experience=new ProfileUi.Metric("XP"); recentAchievement=new ProfileUi.Metric(i18n.get("profile.achievements.recent"));
        summary.setId("profile-achievement-summary"); summary.getChildren().add(ProfileUi.tiles(List.of(unlockedCount, lockedCount, experience, recentAchievement))); search.setId("profile-achievement-search"); search.setPromptText(i18n.get("profile.achievements.search"));
        Label title=ProfileUi.label(i18n.get("profile.achievements"),"profile-page-title"); Region spacer=new Region(); HBox.setHgrow(spacer,Priority.ALWAYS); Button retry=new Button(i18n.get("profile.refresh")); retry.setOnAction(event -> refresh.run());
        // With no selection model and no focus traversal, the list only displays rows and ignores
        // clicks and keyboard focus.
        rows.getStyleClass().add("profile-achievement-list"); rows.setId("profile-achievement-list"); rows.setMinHeight(0); VBox.setVgrow(rows, Priority.ALWAYS); rows.setSelectionModel(null); rows.setFocusTraversable(false);
        // each row is a section heading or a line of up to `columns` achievement cards sized to the cell width
        rows.setCellFactory(list -> new ListCell<>() { {setContentDisplay(ContentDisplay.GRAPHIC_ONLY);} @Override protected void updateItem(Row item, boolean empty){super.updateItem(item,empty); setText(null); setGraphic(null); if(empty||item==null)return; if(item.heading()!=null){setGraphic(ProfileUi.label(item.heading(),"profile-card-title"));return;} HBox line=new HBox(12){@Override protected double computePrefHeight(double width){double cardWidth=Math.max(1,((width<0?getPrefWidth():width)-getSpacing()*(columns-1))/columns);return getChildren().stream().mapToDouble(child->child.prefHeight(cardWidth)).max().orElse(0);}@Override protected double computeMinHeight(double width){return computePrefHeight(width);}}; line.prefWidthProperty().bind(Bindings.createDoubleBinding(()->Math.max(0,getWidth()-getInsets().getLeft()-getInsets().getRight()),widthProperty(),insetsProperty())); line.setMinWidth(0); for(PlayerProfileData.Achievement achievement:item.achievements()){VBox tile=card(achievement); tile.setMinSize(0,0); tile.setPrefWidth(0); tile.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(tile,Priority.ALWAYS); line.getChildren().add(tile);} if(item.achievements().size()<columns){Region blank=new Region(); blank.setPrefWidth(0); HBox.setHgrow(blank,Priority.ALWAYS); line.getChildren().add(blank);} setGraphic(line);} });
        // switch to two columns once the list is wide enough
        rows.widthProperty().addListener((observable,oldValue,newValue)->{int next=newValue.doubleValue()>=760?2:1; if(next!=columns){columns=next;renderRows();}});
        // Search changes re-filter the rows only; the summary tiles keep counting every
        // achievement.
        getChildren().addAll(new HBox(12,title,spacer,retry), search, summary, rows); search.textProperty().addListener((observable,oldValue,newValue)->renderRows()); }
    /**
     * status() empties the rows so the placeholder text shows, but leaves the stored achievements
     * in place, so a later search edit renders the earlier data again.
     */
    void show(List<PlayerProfileData.Achievement> achievements){all=List.copyOf(achievements);updateSummary();renderRows();} void status(String text){rows.getItems().clear();rows.setPlaceholder(ProfileUi.caption(text));}
    /**
     * Totals cover the full list, not the search result. For example, two unlocked achievements
     * worth 10 and 20 XP plus a locked one worth 5 give 2 unlocked, 1 locked and "30 / 35". The
     * recent tile shows the unlocked achievement with the latest updatedAt, or "—" when there is
     * none.
     */
    private void updateSummary(){long unlocked=all.stream().filter(this::unlocked).count();long earned=all.stream().filter(this::unlocked).mapToLong(PlayerProfileData.Achievement::experiencePoints).sum();long total=all.stream().mapToLong(PlayerProfileData.Achievement::experiencePoints).sum();PlayerProfileData.Achievement recent=all.stream().filter(this::unlocked).filter(a->a.updatedAt()!=null).max(Comparator.comparing(PlayerProfileData.Achievement::updatedAt)).orElse(null);unlockedCount.set(ProfileUi.integer(i18n,unlocked),"");lockedCount.set(ProfileUi.integer(i18n,all.size()-unlocked),"");experience.set(ProfileUi.integer(i18n,earned)+" / "+ProfileUi.integer(i18n,total),"");recentAchievement.set(recent==null?"—":recent.name(),recent==null?"":ProfileUi.date(i18n,recent.updatedAt()));}
    /**
     * An empty query matches everything because contains("") is true. Each group adds a heading
     * with its count, the empty message if no achievement matches, then lines of up to columns
     * cards. For example, 5 locked achievements in 2 columns give lines of 2, 2 and 1, and the
     * cell pads the last line with a blank region so its card keeps half the width. Items are
     * replaced only when the rows differ, so an unchanged result keeps the scroll position.
     */
    private void renderRows(){String query=search.getText().strip().toLowerCase(i18n.getUserSpecificLocale()); List<PlayerProfileData.Achievement> matching=all.stream().filter(a->(a.name()+" "+a.description()).toLowerCase(i18n.getUserSpecificLocale()).contains(query)).toList(); ArrayList<Row> entries=new ArrayList<>(); for(boolean won:new boolean[]{true,false}){List<PlayerProfileData.Achievement> group=matching.stream().filter(a->unlocked(a)==won).toList();entries.add(new Row(i18n.get(won?"profile.achievements.unlocked":"profile.achievements.locked")+" ("+group.size()+")",List.of()));if(group.isEmpty())entries.add(new Row(i18n.get("profile.report.empty"),List.of())); for(int index=0;index<group.size();index+=columns)entries.add(new Row(null,group.subList(index,Math.min(index+columns,group.size()))));} if(!rows.getItems().equals(entries)){rows.getItems().setAll(entries);rows.scrollTo(0);}}
    /**
     * The title grows and wraps, which keeps the XP caption at the right edge of the head line.
     */
    private VBox card(PlayerProfileData.Achievement achievement){boolean won=unlocked(achievement);Label title=ProfileUi.label(achievement.name(),"profile-card-title");title.setWrapText(true);title.setMaxWidth(Double.MAX_VALUE);HBox.setHgrow(title,Priority.ALWAYS);HBox head=new HBox(8,title,ProfileUi.caption(achievement.experiencePoints()+" XP"));VBox text=new VBox(1,head,ProfileUi.caption(achievement.description()));HBox.setHgrow(text,Priority.ALWAYS);text.setMinWidth(0);
        // The star label is the fallback icon whenever no usable URL is given.
        String url=won?achievement.unlockedIconUrl():achievement.revealedIconUrl();Node icon=ProfileUi.label("★",won?"profile-positive":"profile-neutral");
        // Only http and https URLs are loaded, scaled to fit 36 by 36 with the ratio kept,
        // smoothed and loaded in the background. The fixed 36 pixel slot keeps text aligned
        // whether the image or the star is shown.
        if(url!=null&&(url.startsWith("https://")||url.startsWith("http://"))){Image image=images.computeIfAbsent(url,key->new Image(key,36,36,true,true,true));ImageView view=new ImageView(image);view.setFitWidth(36);view.setFitHeight(36);view.setPreserveRatio(true);icon=view;}StackPane iconSlot=new StackPane(icon);iconSlot.setMinSize(36,36);iconSlot.setPrefSize(36,36);iconSlot.setMaxSize(36,36);HBox body=new HBox(10,iconSlot,text);
        body.setAlignment(Pos.TOP_LEFT);VBox card=new VBox(body);card.getStyleClass().addAll("profile-card","profile-achievement");ProfileUi.tone(card,true,won);
        // The ratio is clamped to 0 through 1, so 3 of 4 steps shows 0.75, and an unlocked
        // achievement always shows a full bar.
        if(achievement.totalSteps()!=null&&achievement.totalSteps()>0){double progress=Math.max(0,Math.min(1,(double)achievement.currentSteps()/achievement.totalSteps()));ProgressBar bar=new ProgressBar(won?1:progress);bar.setMaxWidth(Double.MAX_VALUE);text.getChildren().addAll(bar,ProfileUi.caption(i18n.get("profile.achievements.progress",achievement.currentSteps(),achievement.totalSteps())));}
        // The rarity line appears when either value is known, with "—" standing in for the missing
        // one.
        if(achievement.unlockersCount()!=null||achievement.unlockersPercent()!=null)text.getChildren().add(ProfileUi.caption(i18n.get("profile.achievements.rarity",achievement.unlockersCount()==null?"—":ProfileUi.integer(i18n,achievement.unlockersCount().longValue()),achievement.unlockersPercent()==null?"—":ProfileUi.number(i18n,achievement.unlockersPercent().doubleValue())+"%")));
        // The date caption is added only to unlocked achievements that have an updatedAt.
        if(won&&achievement.updatedAt()!=null)text.getChildren().add(ProfileUi.caption(ProfileUi.date(i18n,achievement.updatedAt())));return card;}
    /**
     * Any other state, including null, counts as locked.
     */
    private boolean unlocked(PlayerProfileData.Achievement achievement){return "UNLOCKED".equalsIgnoreCase(achievement.state());}
    /**
     * A row with a heading carries an empty achievement list, and a card line has a null heading.
     * renderRows relies on record equality to detect unchanged rows.
     */
    private record Row(String heading, List<PlayerProfileData.Achievement> achievements) {}
}
