package com.duapps.ad.base;

/**
 * The ad SDK's network entry; the reward code only looks its methods up by reflection.
 */
public class DuAdNetwork {
}
