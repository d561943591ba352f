package com.E.L.I.lab.dev3939.andapps059;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes that differ from each other, so that PendingIntents don't replace one another.
class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	static int nextId() {
		return nextId.getAndIncrement();
	}
}
