/*
 * Handles runtime permissions. requestPermissions asks only for those not yet granted and returns
 * whether all were granted already, and allGranted checks the results delivered back to the
 * activity.
 */
package com.ixnodor.unicorn.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限工具类
 */
public class PermissionUtils {

    /** 请求码，由调用方在 onRequestPermissionsResult 中判断 */
    private static final int REQUEST_CODE = 51;

    /**
     * 全部已授权返回 true；否则请求缺少的权限并返回 false
     */
    public static boolean requestPermissions(Context context, String[] permissions) {
        // Only the permissions not yet granted are collected, so a granted one is never asked for
        // again.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (context instanceof Activity) {
            // The request needs an Activity. From any other context nothing is asked, and false is
            // still returned.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_CODE);
        }
        return false;
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty results array passes the loop, so it yields true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
