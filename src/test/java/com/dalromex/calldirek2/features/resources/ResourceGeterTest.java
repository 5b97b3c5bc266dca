/*
 * Asks ResourceGeter for one string in different languages and collects each answer through its
 * listener in a queue. All of it runs against WebServices, which is started first and stopped at
 * the end.
 */
package com.dalromex.calldirek2.features.resources;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ResourceGeterTest {

	@Test
	public void textComesInTheLanguageAskedAndNothingForAnUnknownKey() throws Exception {
		WebServices services = WebServices.start();
		final LinkedBlockingQueue<String> resources = new LinkedBlockingQueue<String>();
		ResourceGeter geter = new ResourceGeter();
		geter.setResourceProvider(new IResourceProvider() {
			@Override
			public void onResource(String resource) {
				resources.add(resource);
			}
		});

		geter.provideStringResource(ResourceGeter.RESOURCE_KEY_WHO_RECOMENDED, "de");
		assertEquals("Wer hat dir CallDirek empfohlen?", resources.poll(10, TimeUnit.SECONDS));
		geter.provideStringResource(ResourceGeter.RESOURCE_KEY_WHO_RECOMENDED, "en-US");
		assertEquals("Who recommended CallDirek to you?", resources.poll(10, TimeUnit.SECONDS));
		// An unknown key still gets a callback, with an empty string rather than nothing, so the
		// poll does not time out to null.
		geter.provideStringResource("no such key", "en");
		assertEquals("", resources.poll(10, TimeUnit.SECONDS));
		services.stop();
	}

}
