/*
 * Abstract activity base that adds list item click handling to AndromoActivity.
 */
package com.Daltalin.NancyAjram;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {}
