/*
 * Drains the given iterator fully in the constructor, pushing each element onto stack_; next and
 * remove both pop, and hasNext reports whether anything remains.
 */
package com.ellefen.xquery.mediator.plan;

import java.util.Iterator;

class ReverseIterator implements Iterator
{
    public ReverseIterator(Iterator it)
    {
        while (it.hasNext())
            stack_.push(it.next());
    }

    public boolean hasNext()
    {
        return stack_.size() > 0;
    }

    public Object next()
    {
        return stack_.pop();
    }

    public void remove()
    {
        stack_.pop();
    }

    private Stack stack_ = new Stack();
}
