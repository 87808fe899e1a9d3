package com.ixnodor.unicorn.global;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.e_2;

/**
 * GlideWith：获取 GlideRequests 的入口
 */

public final class GlideWith {
    /**
     * Each overload casts to GlideRequests and throws ClassCastException if the returned object is
     * of another type.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) e_2.b(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) e_2.a(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) e_2.a(view);
    }
}
