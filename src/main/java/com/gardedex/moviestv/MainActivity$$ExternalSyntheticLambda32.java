package com.gardedex.moviestv;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Click listener that holds its captured values and hands them, with the clicked view, to a static
 * MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda32 implements View.OnClickListener {
    public final MainActivity f$0;
    public final boolean f$1;
    public final Dialog f$2;
    public final JSONObject f$3;
    public final String f$4;
    public final boolean[] f$5;
    public final ArrayList f$6;
    public final int[] f$7;
    public final ArrayList f$8;
    public final int[] f$9;

    /**
     * Parameter order differs from field numbering. f$5 to f$9 come from the third to seventh
     * arguments, and f$2 to f$4 from the last three.
     */
    public MainActivity$$ExternalSyntheticLambda32(MainActivity mainActivity, boolean z, boolean[] zArr, ArrayList arrayList, int[] iArr, ArrayList arrayList2, int[] iArr2, Dialog dialog, JSONObject jSONObject, String str) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$5 = zArr;
        this.f$6 = arrayList;
        this.f$7 = iArr;
        this.f$8 = arrayList2;
        this.f$9 = iArr2;
        this.f$2 = dialog;
        this.f$3 = jSONObject;
        this.f$4 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments go back out in constructor order, not field-number order.
        MainActivity.$r8$lambda$xmrjOalQxQdzNaFlAnvFqr53KPI(this.f$0, this.f$1, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$2, this.f$3, this.f$4, view);
    }
}
