package com.beldelia.common.database;

/**
 * A group of queries run together. No database type runs batches yet.
 */
public class SRQueryBatch {
}
