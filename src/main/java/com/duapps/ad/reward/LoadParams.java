package com.duapps.ad.reward;

/**
 * Options of a load; the loaders need none yet.
 */
public class LoadParams {
}
