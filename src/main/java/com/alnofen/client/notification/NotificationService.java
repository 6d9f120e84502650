/*
 * Routes notifications of three kinds. Transient and immediate ones go to lists of listeners that
 * views register; while a list is empty, they wait in a FIFO queue that the first registering
 * listener drains. Both listener lists and both queues share the instance lock. Senders copy the
 * listeners under the lock and call them outside it, so a slow listener, or one that registers or
 * removes listeners, neither blocks others nor breaks the iteration. Persistent notifications live
 * in an observable list that is changed only through runLater, and callers see only a read-only
 * view of it.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.reporting.ReportingService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Hands notifications to the views that show them: transient ones (toasts) and immediate ones
 * (dialogs) go to the registered listeners, persistent ones are kept in a list until removed.
 * Transient and immediate notifications that arrive before their view has registered are queued
 * and handed over, in order, when it registers.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationService {

  private final I18n i18n;
  private final PreferencesService preferencesService;
  private final ReportingService reportingService;

  /**
   * Changed only inside runLater blocks, so change listeners on this list always fire on the FX
   * thread.
   */
  private final ObservableList<PersistentNotification> persistentNotifications = FXCollections.observableArrayList();
  /**
   * A live unmodifiable view: callers see every change, but they can add or remove only through
   * this service.
   */
  private final ObservableList<PersistentNotification> readOnlyPersistentNotifications =
      FXCollections.unmodifiableObservableList(persistentNotifications);
  private final List<OnTransientNotificationListener> onTransientNotificationListeners = new ArrayList<>();
  private final List<OnImmediateNotificationListener> onImmediateNotificationListeners = new ArrayList<>();
  private final Queue<TransientNotification> pendingTransientNotifications = new ArrayDeque<>();
  private final Queue<ImmediateNotification> pendingImmediateNotifications = new ArrayDeque<>();

  /** Dropped while toasts are turned off in the settings. */
  public void addNotification(TransientNotification notification) {
    // The setting is checked before queueing, so toasts dropped while it is off are not shown
    // later, when the toast view registers.
    if (!preferencesService.getPreferences().getNotification().isTransientNotificationsEnabled()) {
      return;
    }
    List<OnTransientNotificationListener> listeners;
    // The listener check and the queueing use the same lock as registration. A notification is
    // therefore either queued before a new listener drains the queue, or it sees that listener;
    // none is lost in between.
    synchronized (this) {
      if (onTransientNotificationListeners.isEmpty()) {
        pendingTransientNotifications.add(notification);
        return;
      }
      listeners = List.copyOf(onTransientNotificationListeners);
    }
    // Listeners run on the caller's thread, outside the lock.
    listeners.forEach(listener -> listener.onTransientNotification(notification));
  }

  public void addNotification(ImmediateNotification notification) {
    if (notification.getThrowable() != null) {
      // Passing the throwable as the last argument makes the logger write its stack trace.
      log.warn("{}: {}", notification.getTitle(), notification.getText(), notification.getThrowable());
    }
    List<OnImmediateNotificationListener> listeners;
    synchronized (this) {
      if (onImmediateNotificationListeners.isEmpty()) {
        pendingImmediateNotifications.add(notification);
        return;
      }
      listeners = List.copyOf(onImmediateNotificationListeners);
    }
    listeners.forEach(listener -> listener.onImmediateNotification(notification));
  }

  public void addNotification(PersistentNotification notification) {
    JavaFxUtil.runLater(() -> {
      // Compares by equals, so adding the same notification twice shows it once.
      if (!persistentNotifications.contains(notification)) {
        persistentNotifications.add(notification);
      }
    });
  }

  public void removeNotification(PersistentNotification notification) {
    JavaFxUtil.runLater(() -> persistentNotifications.remove(notification));
  }

  /** The persistent notifications, changed on the FX thread only. */
  public ObservableList<PersistentNotification> getPersistentNotifications() {
    return readOnlyPersistentNotifications;
  }

  public void addImmediateErrorNotification(Throwable throwable, String messageKey, Object... args) {
    // Error dialogs always get a help action and a dismiss action.
    addNotification(new ImmediateNotification(i18n.get("errorTitle"), i18n.get(messageKey, args), Severity.ERROR,
        throwable, List.of(new GetHelpAction(i18n, reportingService), new DismissAction(i18n))));
  }

  public void addImmediateWarnNotification(String messageKey, Object... args) {
    addNotification(immediateNotification(Severity.WARN, "warningTitle", messageKey, args));
  }

  public void addImmediateInfoNotification(String messageKey, Object... args) {
    addNotification(immediateNotification(Severity.INFO, "infoTitle", messageKey, args));
  }

  /**
   * Callers pass a bundle key with its arguments, or a ready title and message: a first text that
   * is no key, followed by one text, is the title and that text the message.
   */
  private ImmediateNotification immediateNotification(Severity severity, String titleKey, String messageKey, Object[] args) {
    // With null as the default, a messageKey missing from the bundle yields null here.
    String text = i18n.getOrDefault(null, messageKey, args);
    // Example: if the bundle has no key "Replay not saved", then
    // addImmediateWarnNotification("Replay not saved", "Disk is full") gives a dialog titled
    // "Replay not saved" that says "Disk is full". A missing key with any other arguments falls
    // back to the standard title, with the key itself as the message.
    if (text == null && args.length == 1 && args[0] instanceof String message) {
      return new ImmediateNotification(messageKey, message, severity, List.of(new DismissAction(i18n)));
    }
    return new ImmediateNotification(i18n.get(titleKey), text == null ? messageKey : text, severity,
        List.of(new DismissAction(i18n)));
  }

  /** Registers the toast view; toasts that came before it are shown now. */
  public void addTransientNotificationListener(OnTransientNotificationListener listener) {
    List<TransientNotification> pending;
    synchronized (this) {
      onTransientNotificationListeners.add(listener);
      // The queue is copied and cleared in one locked step. Each waiting notification therefore
      // goes to exactly one listener, the one registering now, in arrival order.
      pending = List.copyOf(pendingTransientNotifications);
      pendingTransientNotifications.clear();
    }
    // Delivery happens outside the lock, as in addNotification.
    pending.forEach(listener::onTransientNotification);
  }

  /** Registers the dialog view; notifications that came before it are shown now. */
  public void addImmediateNotificationListener(OnImmediateNotificationListener listener) {
    List<ImmediateNotification> pending;
    synchronized (this) {
      onImmediateNotificationListeners.add(listener);
      pending = List.copyOf(pendingImmediateNotifications);
      pendingImmediateNotifications.clear();
    }
    pending.forEach(listener::onImmediateNotification);
  }

  public synchronized void removeTransientNotificationListener(OnTransientNotificationListener listener) {
    onTransientNotificationListeners.remove(listener);
  }

  /**
   * Once the last listener is removed, new notifications queue again until another listener
   * registers.
   */
  public synchronized void removeImmediateNotificationListener(OnImmediateNotificationListener listener) {
    onImmediateNotificationListeners.remove(listener);
  }
}
