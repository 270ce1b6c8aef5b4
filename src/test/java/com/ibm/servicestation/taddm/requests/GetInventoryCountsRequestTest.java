package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.model.ModelApiException;

import java.util.Arrays;

import org.junit.Test;

public class GetInventoryCountsRequestTest {

	/** Without a bundle the datasets cannot be loaded, which the run has to report. */
	@Test(expected = ModelApiException.class)
	public void failedLoadIsThrown() throws Exception {
		// Null stands in for the bundle. The run must throw ModelApiException, not return.
		GetInventoryCountsRequest req = new GetInventoryCountsRequest(null);
		req.setDatasetNames(Arrays.asList("computer-systems"));
		req.run(null);
	}
}
