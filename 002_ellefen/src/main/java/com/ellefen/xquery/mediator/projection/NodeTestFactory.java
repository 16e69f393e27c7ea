/*
 * Builds the node tests used by the projection code and defines the classes behind them.
 * createNameTest chooses one of four test classes from where the "*" wildcard appears,
 * createPITest covers processing instructions, and createAnyTest covers tests that check only the
 * node kind. Each name or target test holds a MatcherContainer whose matcher object can replace
 * itself during matching. Interning matchers compare with equals until the first hit, keep the
 * context's String objects, switch to identity comparison, and return to the first stage on
 * reset(). Clones may share one container, so a swap made through one clone is seen by every clone
 * that shares it.
 */
package com.ellefen.xquery.mediator.projection;

/**
 * A utility class that helps create node test objects.
 */

final class NodeTestFactory {
	/**
	 * Cached Class object read by each nested class's assertionsDisabled initializer; the first
	 * initializer to run loads it through loadClass and later ones reuse it.
	 */
	static Class nodeTestFactoryClass;

	/**
	 * The returned test checks only the node-kind mask and carries no name, so it covers every
	 * node whose kind is in nodeType.
	 */
	public static NodeTest createAnyTest(int nodeType) {
		return (new AnyNodeTest(nodeType));
	}

	/**
	 * Dispatch by wildcard: both parts "*" gives AnyNodeTest, local "*" with namespace "ns" gives
	 * AnyLocalPartTest, local "a" with namespace "*" gives AnyPrefixTest, and anything else gives
	 * NameTest, whose constructor turns a null namespace into "".
	 */
	public static NodeTest createNameTest(int nodeType, String localPart, String namespaceURI, boolean interning, int schemaType) {
		assert nodeType == 4 || nodeType == 2;

		if ("*".equals(localPart))
			if ("*".equals(namespaceURI))
				return (createAnyTest(nodeType));
			else
				return (new AnyLocalPartTest(nodeType, namespaceURI, interning));
		else if ("*".equals(namespaceURI))
			if ("*".equals(localPart))
				return (createAnyTest(nodeType));
			else
				return (new AnyPrefixTest(nodeType, localPart, interning));
		else
			return (new NameTest(nodeType, localPart, namespaceURI, interning, schemaType));
	}

	/**
	 * A null target means any processing instruction, so the test falls back to a kind-only test
	 * on BITMASK_PI.
	 */
	public static NodeTest createPITest(String target) {
		if (target == null)
			return (createAnyTest(NodeTest.BITMASK_PI));

		return (new PITest(target));
	}

	/**
	 * Kind-only test with a null matcher container: it never inspects names, and most of its
	 * answers come straight from nodeTypeMask.
	 */
	private static final class AnyNodeTest extends NodeTest {
		/**
		 * True when assertions are disabled for this class, so "assert assertionsDisabled" fails
		 * only when assertions are on; every nested class repeats this field.
		 */
		private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

		public AnyNodeTest(int nodeType) {
			super(nodeType, null);
		}

		public void reset() {
		}

		public void finalize(Tree tree) {
		}

		/**
		 * A kind test has no matcher state, so the sharedMatcher flag has no effect and a fresh
		 * copy is returned.
		 */
		public NodeTest cloneNodeTest(boolean sharedMatcher) {
			return (new AnyNodeTest(nodeTypeMask));
		}

		/**
		 * Overloads rather than overrides Object.equals, because the parameter is NodeTest; two
		 * kind tests are equal only when their masks are identical.
		 */
		public boolean equals(NodeTest test) {
			if (test instanceof AnyNodeTest)
				return (nodeTypeMask == test.nodeTypeMask);

			return (false);
		}

		// mode 0 yields the more general test, mode 1 the more specific one
		public NodeTest union(NodeTest test, short mode) {
			// Example: element() united with an element NameTest returns element(), because the
			// masks are equal and the kind test already covers the name.
			if (mode == 0) {
				if (nodeTypeMask == NodeTest.BITMASK_ANY_KIND)
					return (this);
				else if (test instanceof AnyNodeTest && test.nodeTypeMask == NodeTest.BITMASK_ANY_KIND)
					return (test);
				else if (nodeTypeMask == test.nodeTypeMask)
					return (this);
			} else if (mode == 1) {
				// Example: element() with an element NameTest returns the NameTest as the narrower
				// test, while node() with any test returns that other test.
				if (nodeTypeMask == NodeTest.BITMASK_ANY_KIND || nodeTypeMask == test.nodeTypeMask)
					return (test);
				else if (test.nodeTypeMask == NodeTest.BITMASK_ANY_KIND)
					return (this);
			}
			else
				assert assertionsDisabled;

			// Reached when the masks differ and neither is the any-kind mask, for example
			// element() against an attribute test, or when mode is neither 0 nor 1 and assertions
			// are off.
			return (null);
		}

		public boolean isAnyKindTest() {
			return (nodeTypeMask == NodeTest.BITMASK_ANY_KIND);
		}

		/**
		 * Every AnyNodeTest reports true, whichever kind its mask selects.
		 */
		public boolean isNodeKindTest() {
			return (true);
		}

		public boolean isDocumentTest() {
			return (nodeTypeMask == NodeTest.BITMASK_DOCUMENT);
		}

		public boolean isTextTest() {
			return (nodeTypeMask == NodeTest.BITMASK_TEXT);
		}

		public boolean isAnElementTest() {
			return (nodeTypeMask == NodeTest.BITMASK_ELEMENT);
		}

		public String toString() {
			// Prints the kind name followed by "()", in the form of an XQuery kind test.
			return (nodeTypeToString(nodeTypeMask) + "()");
		}
	}

	/**
	 * Matches a single expanded name (namespace and local part) and can also require a schema
	 * type.
	 */
	private static final class NameTest extends NodeTestImpl {
		private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

		private NameTest(int nodeType, String localPart, String namespaceURI, boolean interning, int schemaType) {
			super(nodeType, null);

			// The matcher's kind depends on the interning flag and on whether a schema type was
			// given; reset() and the copy constructor repeat the same choice.
			this.interning = interning;
			if (interning)
				if (schemaType == NO_SCHEMA_TYPE)
					matcher = new MatcherContainer(new PrepareInterningMatcher());
				else
					matcher = new MatcherContainer(new TypedPrepareInterningMatcher());
			else
				matcher = new MatcherContainer(new NonInterningMatcher());
			assert nodeType == 2 || nodeType == 4;
			assert localPart != null;
			// A null namespace is stored as "" so that equals, union and the matchers can call
			// equals on it without a null check.
			this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
			this.localPart = localPart;
			this.schemaType = schemaType;
		}

		private NameTest(NameTest test, boolean sharedMatcher) {
			super(test.nodeTypeMask, null);

			// With sharedMatcher the clone uses the same container object, so when an interning
			// matcher moves to its second stage it does so for the original and for the clone
			// together.
			if (sharedMatcher)
				matcher = test.matcher;
			else {
				if (test.interning)
					if (test.schemaType == NO_SCHEMA_TYPE)
						matcher = new MatcherContainer(new PrepareInterningMatcher());
					else
						matcher = new MatcherContainer(new TypedPrepareInterningMatcher());
				else
					matcher = new MatcherContainer(new NonInterningMatcher());
			}
			interning = test.interning;
			assert nodeTypeMask == NodeTest.BITMASK_ELEMENT || nodeTypeMask == NodeTest.BITMASK_ATTRIBUTE;
			namespaceURI = test.namespaceURI;
			localPart = test.localPart;
			schemaType = test.schemaType;
		}

		private boolean isInterning() {
			return (interning);
		}

		/**
		 * Only interning tests are put back into the equals-comparing first stage; a non-interning
		 * matcher has no stage and is left unchanged.
		 */
		public void reset() {
			if (interning)
				if (schemaType == NO_SCHEMA_TYPE)
					matcher.matcher = new PrepareInterningMatcher();
				else
					matcher.matcher = new TypedPrepareInterningMatcher();
		}

		public NodeTest cloneNodeTest(boolean sharedMatcher) {
			return (new NameTest(this, sharedMatcher));
		}

		public boolean equals(NodeTest test) {
			if (test instanceof NameTest) {
				NameTest test1 = (NameTest) test;
				// All four properties must agree; the interning flag is not compared.
				return (nodeTypeMask == test.nodeTypeMask && schemaType == test1.schemaType && namespaceURI.equals(test1.namespaceURI) && localPart.equals(test1.localPart));
			}

			return (false);
		}

		public NodeTest union(NodeTest test, short mode) {
			if (test instanceof NameTest) {
				if (nodeTypeMask != test.nodeTypeMask)
					return (null);

				NameTest test1 = (NameTest) test;
				// An identical name and type gives the test itself in both modes; a different name
				// with the same kind gives null.
				if (schemaType == test1.schemaType && namespaceURI.equals(test1.namespaceURI) && localPart.equals(test1.localPart))
					return (this);
			} else if (test instanceof AnyNodeTest || test instanceof AnyLocalPartTest || test instanceof AnyPrefixTest) {
				// A wildcard of another kind yields null, unless it is an any-kind test, which
				// covers every name.
				if (nodeTypeMask != test.nodeTypeMask && test.nodeTypeMask != NodeTest.BITMASK_ANY_KIND)
					return (null);

				// In both modes the wildcard decides whether it covers this name. In mode 1 it
				// then returns the exact name as the narrower test.
				if (mode == 0 || mode == 1)
					return (test.union(this, mode));
				else
					assert assertionsDisabled;
			}

			return (null);
		}

		public boolean isAnElementTest() {
			return (nodeTypeMask == NodeTest.BITMASK_ELEMENT);
		}

		public String toString() {
			// Example output: "(:interning:){ns}a", with "[type]" appended when a schema type is
			// set.
			return ((isInterning() ? "(:interning:)" : "") + '{' + namespaceURI + '}' + localPart + (schemaType == NO_SCHEMA_TYPE ? "" : ("[" + toSchemaTypeString(schemaType) + "]")));
		}

		protected final boolean interning;
		/**
		 * Not final, because the interning matchers replace this value with the context's equal
		 * String object after the first hit.
		 */
		private String namespaceURI;
		private String localPart;
		private final int schemaType;

		/**
		 * First stage of an untyped interning test: it compares by value, checks names only, and
		 * after a hit hands over to InterningMatcher.
		 */
		private class PrepareInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				// The context is filled only on first use, so that tests run on the same node
				// share the filling work.
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				if (localPart.equals(context.localPart) && namespaceURI.equals(context.namespaceURI)) {
					// Keeping the context's own String objects lets later nodes be matched by
					// reference, which relies on the context supplying the same objects for equal
					// names.
					localPart = context.localPart;
					namespaceURI = context.namespaceURI;
					matcher.matcher = new InterningMatcher();
					return (true);
				} else {
					return (false);
				}
			}
		}

		private class InterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				// A reference comparison; it holds only after PrepareInterningMatcher has stored
				// the context's objects.
				return (localPart == context.localPart && namespaceURI == context.namespaceURI);
			}
		}

		private class NonInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				// Unlike the untyped interning matchers, this one also requires the schema type to
				// match.
				return (localPart.equals(context.localPart) && namespaceURI.equals(context.namespaceURI) && schemaType == context.schemaType);
			}
		}

		private class TypedInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				// Second stage of a typed interning test: names are compared by reference and the
				// type by value.
				return (localPart == context.localPart && namespaceURI == context.namespaceURI && schemaType == context.schemaType);
			}
		}

		private class TypedPrepareInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				// The switch to the identity stage happens on a name match even when the type then
				// differs, so the result reflects only the type comparison.
				if (localPart.equals(context.localPart) && namespaceURI.equals(context.namespaceURI)) {
					localPart = context.localPart;
					namespaceURI = context.namespaceURI;
					matcher.matcher = new TypedInterningMatcher();
					return (schemaType == context.schemaType);
				} else {
					return (false);
				}
			}
		}

	}

	/**
	 * Matches a local part in any namespace, which corresponds to the "*:name" form.
	 */
	private static final class AnyPrefixTest extends NodeTestImpl {
		private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

		private AnyPrefixTest(int nodeType, String localPart, boolean interning) {
			super(nodeType, null);

			if (interning)
				matcher = new MatcherContainer(new PrepareInterningMatcher());
			else
				matcher = new MatcherContainer(new NonInterningMatcher());
			assert nodeType == 2 || nodeType == 4;
			assert localPart != null;
			this.localPart = localPart;
		}

		private AnyPrefixTest(AnyPrefixTest test, boolean sharedMatcher) {
			super(test.nodeTypeMask, null);

			if (sharedMatcher)
				matcher = test.matcher;
			else {
				if (test.isInterning())
					matcher = new MatcherContainer(new PrepareInterningMatcher());
				else
					matcher = new MatcherContainer(new NonInterningMatcher());
			}
			assert nodeTypeMask == NodeTest.BITMASK_ELEMENT || nodeTypeMask == NodeTest.BITMASK_ATTRIBUTE;
			localPart = test.localPart;
		}

		private boolean isInterning() {
			// Interning is read from the current matcher rather than from a flag, so with a shared
			// container it reflects whichever stage that container holds.
			return (!(matcher.matcher instanceof NonInterningMatcher));
		}

		public void reset() {
			// Puts an interning matcher back into its equals stage; a first-stage or non-interning
			// matcher is left as it is.
			if (matcher.matcher instanceof InterningMatcher)
				matcher.matcher = new PrepareInterningMatcher();
		}

		public NodeTest cloneNodeTest(boolean sharedMatcher) {
			return (new AnyPrefixTest(this, sharedMatcher));
		}

		public boolean equals(NodeTest test) {
			if (test instanceof AnyPrefixTest) {
				AnyPrefixTest test1 = (AnyPrefixTest) test;
				return (nodeTypeMask == test.nodeTypeMask && localPart.equals(test1.localPart));
			} else {
				return false;
			}
		}

		/**
		 * The outcome depends on mode and on the class of the other test; any pairing not handled
		 * below falls through to null.
		 */
		public NodeTest union(NodeTest test, short mode) {
			if (mode == 0) {
				if (test instanceof AnyNodeTest)
					return (test.union(this, mode));
				else if (test instanceof AnyLocalPartTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					// Example: "*:a" united with "ns:*" gives node(), a kind-only test on
					// BITMASK_ANY_KIND, as the only test that covers both.
					return (NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));
				} else if (test instanceof AnyPrefixTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					AnyPrefixTest test1 = (AnyPrefixTest) test;
					if (localPart.equals(test1.localPart))
						return (this);
				} else if (test instanceof NameTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					NameTest test1 = (NameTest) test;
					// Example: "*:a" with "{ns}a" returns "*:a" as the more general test; a
					// different local part gives null.
					if (localPart.equals(test1.localPart))
						return (this);
				}
			} else if (mode == 1) {
				if (test instanceof AnyNodeTest)
					return (test.union(this, mode));
				else if (test instanceof AnyLocalPartTest)
					return null;
				else if (test instanceof AnyPrefixTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					AnyPrefixTest test1 = (AnyPrefixTest) test;
					if (localPart.equals(test1.localPart))
						return (this);
				} else if (test instanceof NameTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					NameTest test1 = (NameTest) test;
					// In mode 1 the exact name is the narrower of the two, so the NameTest itself
					// is returned.
					if (localPart.equals(test1.localPart))
						return (test);
				}
			} else
				assert assertionsDisabled;

			return (null);
		}

		public boolean isAnElementTest() {
			return (nodeTypeMask == NodeTest.BITMASK_ELEMENT);
		}

		public String toString() {
			return ((isInterning() ? "(:interning:)" : "") + "{*}" + localPart);
		}

		/**
		 * Not final, because the interning matcher replaces this value with the context's String
		 * object.
		 */
		private String localPart;

		private class PrepareInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				// Only the local part is checked; the namespace is ignored for this wildcard.
				if (localPart.equals(context.localPart)) {
					localPart = context.localPart;
					matcher.matcher = new InterningMatcher();
					return (true);
				} else {
					return (false);
				}
			}
		}

		private class InterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				return (localPart == context.localPart);
			}
		}

		private class NonInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				// The context's namespace is not asserted here, since only the local part is read.
				return (localPart.equals(context.localPart));
			}
		}

	}

	/**
	 * Matches any local part within one namespace, which corresponds to the "ns:*" form.
	 */
	private static final class AnyLocalPartTest extends NodeTestImpl {
		private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

		private AnyLocalPartTest(int nodeType, String namespaceURI, boolean interning) {
			super(nodeType, null);
			if (interning)
				matcher = new MatcherContainer(new PrepareInterningMatcher());
			else
				matcher = new MatcherContainer(new NonInterningMatcher());
			assert nodeType == 2 || nodeType == 4;
			// A null namespace becomes "", the same default that NameTest uses, so a NameTest and
			// this test built from null namespaces compare equal on namespace.
			this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		}

		private AnyLocalPartTest(AnyLocalPartTest test, boolean sharedMatcher) {
			super(test.nodeTypeMask, null);
			if (sharedMatcher)
				matcher = test.matcher;
			else {
				if (test.isInterning())
					matcher = new MatcherContainer(new PrepareInterningMatcher());
				else
					matcher = new MatcherContainer(new NonInterningMatcher());
			}
			assert nodeTypeMask == NodeTest.BITMASK_ELEMENT || nodeTypeMask == NodeTest.BITMASK_ATTRIBUTE;
			namespaceURI = test.namespaceURI;
		}

		private boolean isInterning() {
			return (!(matcher.matcher instanceof NonInterningMatcher));
		}

		public void reset() {
			if (matcher.matcher instanceof InterningMatcher)
				matcher.matcher = new PrepareInterningMatcher();
		}

		public NodeTest cloneNodeTest(boolean sharedMatcher) {
			return (new AnyLocalPartTest(this, sharedMatcher));
		}

		public boolean equals(NodeTest test) {
			if (test instanceof AnyLocalPartTest) {
				AnyLocalPartTest test1 = (AnyLocalPartTest) test;
				return (nodeTypeMask == test.nodeTypeMask && namespaceURI.equals(test1.namespaceURI));
			} else {
				return false;
			}
		}

		/**
		 * This mirrors AnyPrefixTest.union, with the namespace taking the place of the local part
		 * in the comparisons.
		 */
		public NodeTest union(NodeTest test, short mode) {
			if (mode == 0) {
				if (test instanceof AnyNodeTest)
                    return (test.union(this, mode));
                else if(test instanceof AnyLocalPartTest){
                    if (nodeTypeMask != test.nodeTypeMask)
                        return (null);

                    AnyLocalPartTest test1 = (AnyLocalPartTest) test;
                    if (namespaceURI.equals(test1.namespaceURI))
                        return (this);
                } else if (test instanceof AnyPrefixTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					// A namespace wildcard and a local-part wildcard of the same kind only merge
					// into node() on BITMASK_ANY_KIND.
					return (NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));
				} else if (test instanceof NameTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					NameTest test1 = (NameTest) test;
					if (namespaceURI.equals(test1.namespaceURI))
						return (this);
				}
			} else if (mode == 1) {
				if (test instanceof AnyNodeTest)
					return (test.union(this, mode));
                else if (test instanceof AnyLocalPartTest){
                    if (nodeTypeMask != test.nodeTypeMask)
                        return (null);

                    AnyLocalPartTest test1 = (AnyLocalPartTest) test;
                    if (namespaceURI.equals(test1.namespaceURI))
                        return (this);
                } else if (test instanceof AnyPrefixTest) {
					// In mode 1 no single test is narrower than both wildcards, so the result is
					// null; the kinds are not compared.
					return null;
				} else if (test instanceof NameTest) {
					if (nodeTypeMask != test.nodeTypeMask)
						return (null);

					NameTest test1 = (NameTest) test;
					// In mode 1 the NameTest in the same namespace is narrower, so it is returned;
					// mode 0 returns this wildcard instead.
					if (namespaceURI.equals(test1.namespaceURI))
						return (test);
				}
			} else
				assert assertionsDisabled;

			return (null);
		}

		public boolean isAnElementTest() {
			return (nodeTypeMask == NodeTest.BITMASK_ELEMENT);
		}

		public String toString() {
			return ((isInterning() ? "(:interning:)" : "") + '{' + namespaceURI + '}' + '*');
		}

		private String namespaceURI;

		private class PrepareInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
                // Only the namespace is compared, and its stored value is then replaced by the
                // context's object for identity matching.
                if (namespaceURI.equals(context.namespaceURI)){
                    namespaceURI = context.namespaceURI;
                    matcher.matcher = new InterningMatcher();
                    return (true);
                }
                return (false);
			}
		}

		private class InterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.localPart != null;
				assert context.namespaceURI != null;
				return (namespaceURI == context.namespaceURI);
			}
		}

		private class NonInterningMatcher implements Matcher {
			private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

			public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
				if (!context.filled)
					context.fill();
				assert context.namespaceURI != null;
				return (namespaceURI.equals(context.namespaceURI));
			}
		}

	}

	/**
	 * Matches processing instructions by target and serves as its own matcher, so it has no stage
	 * switching.
	 */
	private static final class PITest extends NodeTestImpl implements NodeTest.Matcher {
		private static final boolean assertionsDisabled = !(nodeTestFactoryClass == null ? (nodeTestFactoryClass = loadClass("com.ellefen.xquery.mediator.projection.NodeTestFactory")) : nodeTestFactoryClass).desiredAssertionStatus();

		private PITest(String target) {
			super(16, null);
			// The container wraps this same object, so matching through the container calls
			// matches below.
			matcher = new MatcherContainer(this);
			assert target != null;
			this.target = target;
		}

		public boolean matches(com.ellefen.xquery.mediator.projection.NodeTest.MatchContext context) {
			if (!context.filled)
				context.fill();
			assert context.target != null;
			// Comparison is always by value; there is no interning path for targets.
			return (target.equals(context.target));
		}

		public NodeTest cloneNodeTest(boolean sharedMatcher) {
			// A new container is built every time, so sharedMatcher has no effect; since there is
			// no mutable match state, sharing would change nothing.
			return (new PITest(target));
		}

		public boolean equals(NodeTest test) {
			if (test instanceof PITest) {
				PITest test1 = (PITest) test;
				return (nodeTypeMask == test.nodeTypeMask && target.equals(test1.target));
			} else {
				return false;
			}
		}

		public NodeTest union(NodeTest test, short mode) {
			if (test instanceof AnyNodeTest)
				return (test.union(this, mode));
			else if (test instanceof PITest) {
				// The mode is not used here: an equal target gives this test in both modes, and
				// any other test except AnyNodeTest gives null.
				if (target.equals(((PITest) test).target))
					return (this);
			}
			return (null);
		}

		public String toString() {
			// Example output: processing-instruction('xml-stylesheet').
			return ("processing-instruction('" + target + "')");
		}

		private String target;
	}

	/**
	 * Base class for the name and target tests: reset and finalize do nothing, and every kind
	 * query answers false unless a subclass overrides it.
	 */
	private static abstract class NodeTestImpl extends NodeTest {
		/**
		 * The subclasses pass null and then assign their own container to matcher, because it
		 * refers to inner matcher objects that need the finished instance.
		 */
		protected NodeTestImpl(int nodeType, MatcherContainer matcher) {
			super(nodeType, matcher);
		}

		public void reset() {
		}

		public void finalize(Tree tree) {
		}

		public boolean isAnyKindTest() {
			return (false);
		}

		public boolean isNodeKindTest() {
			return (false);
		}

		public boolean isDocumentTest() {
			return (false);
		}

		public boolean isTextTest() {
			return (false);
		}

		public boolean isAnElementTest() {
			return (false);
		}
	}

	/**
	 * Used by the assertionsDisabled initializers; a missing class is reported as
	 * NoClassDefFoundError with the ClassNotFoundException attached as its cause.
	 */
	static Class loadClass(String name) {
		try {
			return (Class.forName(name));
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
		}
	}
}
