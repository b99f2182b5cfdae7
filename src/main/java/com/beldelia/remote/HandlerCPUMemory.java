/*
 * Holds the latest CPU, memory and heap readings in volatile fields, so one thread can write them
 * while other threads read current values.
 */
package com.beldelia.remote;

public class HandlerCPUMemory {

    public volatile int cpuLoadPercentage = 0;

    public volatile int memoryPercentage = 0;
    public volatile long memoryTotal = 0;
    public volatile long memoryFree = 0;

    public volatile long heapUsed = 0;
    public volatile long heapCommitted = 0;
    public volatile long heapMax = 0;
    public volatile int heapPercentage = 0;

}
