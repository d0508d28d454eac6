/*
 * Base for one pending image load aimed at a target. It holds the request, display options, error
 * fallback, cache key and tag, plus cancelled and complete flags. The target is held weakly, so
 * the action never keeps it alive; subclasses define what completion and error do.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class Action<T> {
  /**
   * Carries its action so that, when the target is collected and this reference appears on
   * Picasso's reference queue, whoever reads the queue can tell which action lost its target.
   */
  static class ActionWeakReference<M> extends WeakReference<M> {
    final Action action;

  public ActionWeakReference(Action action, M referent, ReferenceQueue<? super M> q) {
    super(referent, q);
    this.action = action;
  }
  }

  final Picasso picasso;
  final Request request;
 final WeakReference<T> referent;
 final boolean skipMemoryCache;
 final boolean noFade;
  final int errorResId;
  final Drawable errorDrawable;
  final String key;
  final Object tag;

  boolean cancelled;
  boolean complete;

  Action(Picasso picasso, T target, Request request, boolean skipMemoryCache, boolean noFade,
         int errorResId, Drawable errorDrawable, String key, Object tag) {
    this.picasso = picasso;
    this.request = request;
    this.referent =
        target == null ? null : new ActionWeakReference<T>(this, target, picasso.referenceQueue);
    this.skipMemoryCache = skipMemoryCache;
    this.noFade = noFade;
    this.errorResId = errorResId;
    this.errorDrawable = errorDrawable;
    this.key = key;
    // Falls back to the action itself, so tag() never returns null.
    this.tag = (tag != null ? tag : this);
  }

  abstract void complete(Bitmap result, Picasso.LoadedFrom from);

  abstract void error();

  void cancel() {
    // Only sets the flag; nothing here stops work already under way.
    cancelled = true;
  }

  Request request() {
    return request;
  }

  T target() {
    // Returns null both when there was no target and when the target has been garbage collected.
    return referent == null ? null : referent.get();
  }

   String key() {
    return key;
  }

 boolean isCancelled() {
    return cancelled;
  }

 boolean isComplete() {
    return complete;
  }

  Picasso picasso() {
    return picasso;
  }

 Picasso.Priority priority() {
    return request.priority;
  }

 Object tag() {
    return tag;
  }
}
