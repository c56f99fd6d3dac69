// Stand-in for MMKV's log level (com.tencent:mmkv, whose native library cannot load in the JVM): the level the code passes.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelInfo
}
