/*
 * Pairs the single major profile to apply with a map from each major group to the minor profile
 * for its subtree, which is the input WintreProfileApplier.applyProfile consumes. getDefault fills
 * both parts from the configuration's default-flagged profiles, and asLoggableString renders them
 * as log lines.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;

public class ApplicableProfiles implements ContainsLoggableString {

	public final WintreProfile majorAppliedProfile;
	/**
	 * The applier requires an entry for every major group in the configuration and rejects the set
	 * otherwise.
	 */
	public final StrictMap<MajorGroup, WintreProfile> minorProfiles;

	public ApplicableProfiles(WintreProfile majorAppliedProfile, StrictMap<MajorGroup, WintreProfile> minorProfiles) {
		this.majorAppliedProfile = majorAppliedProfile;
		this.minorProfiles = minorProfiles;

	}

	public static ApplicableProfiles getDefault(WintreConfiguration configuration) {
		// Either part may be null when no profile is flagged default; the applier rejects a null
		// major profile when applying, not here.
		return new ApplicableProfiles(configuration.getDefaultMajorProfile(), configuration.getDefaultMinorProfiles());
	}

	@Override
	public MultiLineString asLoggableString() {
		MultiLineString ms = new MultiLineString();
		ms.add("********* Applicable Profile ********");
		ms.add("** Major : " + majorAppliedProfile);
		ms.add("** Minor Profiles **");
		// One line per major group in the map's iteration order; a null profile prints as null
		// through string concatenation.
		minorProfiles.forEach((majorGroup, profile) -> ms.add("** Group : " + majorGroup + " | Profile : " + profile));
		ms.add("********* ***** ********** ********** ******* ********");
		return ms;
	}

}
