// Stand-in for the maker's framework library: TAction, a callback with one argument.
package com.monkeytechy.framework.interfaces;

public interface TAction<T> {
    void execute(T t);
}
