// Stand-in for DataFixerUpper's DynamicOps: a serialized form (here JSON) that codecs read and write.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
