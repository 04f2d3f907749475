/*
 * Abstract dashboard activity base that adds list item click handling to DashboardActivity.
 */
package com.Daltalin.NancyAjram;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {}
