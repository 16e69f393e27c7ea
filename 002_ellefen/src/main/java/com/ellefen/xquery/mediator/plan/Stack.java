/*
 * A last-in-first-out stack held in an ArrayList. When assertions are enabled, push checks each
 * element against a configured Class, which is Object by default. get and pop return null on an
 * empty stack instead of throwing, and get(int) counts from the bottom.
 */
package com.ellefen.xquery.mediator.plan;

import java.util.ArrayList;

class Stack
{
    private ArrayList list_ = new ArrayList();
    /**
     * The first instance resolves Object through classForName and caches it in the static
     * objectClass, and later instances reuse that cached Class.
     */
    private Class class_ = Stack.objectClass == null ? (Stack.objectClass = classForName("java.lang.Object")) : Stack.objectClass;

    public Stack()
    {
    }


    public Stack(Class class_)
    {
            this.class_ = class_;
    }


    public ArrayList getCollection()
    {
        return list_;
    }


    public Object get()
    {
        return (list_.size() > 0 ? list_.get(list_.size() - 1) : ((Object)(null)));
    }


    public Object get(int i)
    {
        return (0 <= i && i < list_.size() ? list_.get(i) : ((Object)(null)));
    }


    public void push(Object obj)
    {
        // This check runs only with assertions enabled, and isInstance(null) is false, so pushing
        // null fails it; with assertions off, any object, null included, is stored.
        assert class_.isInstance(obj);
        list_.add(obj);
    }


    public Object pop()
    {
        return (list_.size() > 0 ? list_.remove(list_.size() - 1) : ((Object)(null)));
    }


    public int size()
    {
        return list_.size();
    }


    public String toString()
    {
        return list_.toString();
    }

    static Class stackClass;



    static Class objectClass;


    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A missing class is rethrown as an unchecked NoClassDefFoundError, with the
            // ClassNotFoundException kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }



}
