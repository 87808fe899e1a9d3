/*
 * Static entry points that return Glide's request manager for a Context, FragmentActivity or View,
 * typed as GlideRequests.
 */
package com.ixnodor.unicorn.global;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * GlideWith：获取 GlideRequests 的入口
 */

public final class GlideWith {
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // The cast throws ClassCastException unless Glide supplies GlideRequests managers; the
        // three overloads differ only in the scope Glide binds the manager to.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
