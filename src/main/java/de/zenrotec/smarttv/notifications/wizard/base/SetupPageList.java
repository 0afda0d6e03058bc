/*
 * An ArrayList of wizard pages that can be filled from varargs in order and appended, in the same
 * order, onto another list.
 */
package de.zenrotec.smarttv.notifications.wizard.base;

import java.util.ArrayList;

public final class SetupPageList extends ArrayList<FragmentFactory> {
    public SetupPageList(FragmentFactory... pages) {
      for (FragmentFactory page : pages)
        this.add(page);
    }

    public SetupPageList() {
    }

    public final void copyInto(ArrayList<FragmentFactory> pageList) {
      for (FragmentFactory page : this)
        pageList.add(page);
    }
  }
