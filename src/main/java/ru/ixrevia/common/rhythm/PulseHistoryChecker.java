/*
 * Checks one profile's stored research records to see whether heart rate variability stayed above
 * a threshold over recent days. isStableFor loads every record since the window start and walks it
 * in 24-hour slices. Each full slice needs at least one value above 30, and any such value at or
 * below the threshold fails the check.
 */
package ru.ixrevia.common.rhythm;

import android.content.Context;

import java.util.List;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.Research;

public class PulseHistoryChecker {
	final Profile store;
	private final int threshold;

	public PulseHistoryChecker(Profile store, int threshold) {
		this.store = store;
		this.threshold = threshold;
	}

	
	public boolean isStableFor(int days, boolean today, Context context) {
		// With days = 3 the window starts 72 hours before now.
		long checkBegin = System.currentTimeMillis() - 24L * 3600 * 1000 * days;
		List<Research> researches = ResearchDatabase.loadResearchesSince(checkBegin, store, context);
		
		// When today is false, the last slice does not require data and is checked separately
		// below.
		int maxRemain = (today) ? days : days - 1;
		
		boolean requireData;
		
		for(int daysPassed = 0; daysPassed < maxRemain; daysPassed++) {
			long dayEnd = checkBegin + 24 * 3600 * 1000;
			requireData = true;
			for(int i = 0; i < researches.size(); i++) {
				Research r = researches.get(i);
				if(r.getBaseTime() >= checkBegin && r.getBaseTime()< dayEnd) {
					int rate = (int) r.getHeartRateVariability();
					// Values of 30 or below neither satisfy nor fail a slice.
					if (rate > 30) {
						
						if (rate > threshold) {
							requireData = false;
						} else {
							return false;
						}
					}
				}
			}
			
			// A slice with no value above 30 fails the whole check.
			if (requireData) {
				return false;
			}
			checkBegin = dayEnd;
		}
		
		// For the final partial slice, any value at or below the threshold fails, without the
		// above-30 filter.
		if (!today) {
			for(int i = 0; i < researches.size(); i++) {
				Research r = researches.get(i);
				if(r.getBaseTime() >= checkBegin) {
					if (r.getHeartRateVariability() <= threshold) {
						return false;						
					}
				}
			}
		}
		
		return true;
	}
	
	
}
