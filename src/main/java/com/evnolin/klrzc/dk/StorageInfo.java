package com.evnolin.klrzc.dk;

/**
 * What StorageInterface answers for one storage.
 */
class StorageInfo {
}
