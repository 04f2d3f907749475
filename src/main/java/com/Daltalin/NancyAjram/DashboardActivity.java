package com.Daltalin.NancyAjram;

/**
 * Base of the launcher screen.
 */
public abstract class DashboardActivity extends AndromoActivity {}
