// Stand-in for the expandablerecyclerview library (2.x API): the registry's build targets the pre-androidx support library.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/** An item of the top level of an expandable list; its children are shown below it while expanded. */
public interface ParentListItem {

    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
