package de.zenrotec.smarttv.base;

/** Empty abstract base class for objects. */
public abstract class BaseObject {

}
