// Stand-in for the maker's framework library: Action, a callback without arguments.
package com.monkeytechy.framework.interfaces;

public interface Action {
    void execute();
}
