/*
 * Three independent tests of framework pieces. The first writes a Models list to a file in the
 * app's files directory through ModelsStorageObjectStream and reads it back. The second checks the
 * order that Models.sortBy gives when one device has a null name. The third checks how
 * MergeSpinnerAdapter joins two ArrayAdapters into one run of positions, and that it refuses a
 * plain view.
 */
package com.peldelio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.philips.projectors.remotecontrol.models.NavigationItem;
import com.philips.projectors.remotecontrol.models.PicopixDevice;
import com.philips.projectors.remotecontrol.models.ScreeneoDevice;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * F1 and F2: the framework's storage of models and its merged spinner adapter, and the models'
 * sorting that the lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkTest {

	@Test
	public void modelsStorageWritesAndReadsTheSameModels() throws Exception {
		Models<NavigationItem> items = new Models<NavigationItem>();
		items.add(new NavigationItem(7, "Devices", 1));
		items.add(new NavigationItem(8, "About", 2));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "items");

		// Separate storage objects for write and read, so the models read back come from the file
		// and not from memory.
		new ModelsStorageObjectStream<Models>(Models.class, file).write(items);
		Models<NavigationItem> read = new ModelsStorageObjectStream<Models>(Models.class, file).read();

		assertEquals(2, read.size());
		// Looked up by id 8, not by position, so the check holds whatever order the read keeps.
		assertEquals(8, read.getById(8).id);
		assertEquals("About", read.getById(8).name);
		// "devices" finds "Devices", so getByName ignores case.
		assertEquals("Devices", read.getByName("devices").name);
	}

	@Test
	public void modelsSortByNameTakesAMissingNameFirst() {
		// as the Devices screen sorts the projectors that answered, one of them with no name
		Models<ClientDevice> devices = new Models<ClientDevice>(ClientDevice.class);
		devices.add(new ScreeneoDevice("10.0.0.3", "Screeneo"));
		devices.add(new PicopixDevice("10.0.0.4", null));
		devices.add(new PicopixDevice("10.0.0.2", "PicoPix"));

		// The null name sorts first, then "PicoPix" before "Screeneo", across both device
		// subclasses.
		devices.sortBy("name", Models.SortOrder.Asc);

		// Compares addresses because one name is null; the insertion order .3, .4, .2 differs from
		// the expected .4, .2, .3, so an unsorted list fails.
		assertEquals(Arrays.asList("10.0.0.4", "10.0.0.2", "10.0.0.3"), Arrays.asList(devices.get(0).address, devices.get(1).address, devices.get(2).address));
	}

	@Test
	public void mergeSpinnerAdapterShowsItsPiecesAsOne() {
		Application app = RuntimeEnvironment.getApplication();
		MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
		adapter.addAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
		adapter.addAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, Arrays.asList("d", "e")));

		// 3 + 2 items; position 3 is the first item of the second adapter and 4 its second.
		assertEquals(5, adapter.getCount());
		assertEquals("d", adapter.getItem(3));
		assertEquals("e", ((TextView) adapter.getDropDownView(4, null, null)).getText().toString());
		// Position 5 is past the end, and the adapter returns null rather than throwing.
		assertEquals(null, adapter.getDropDownView(5, null, null));

		try {
			// addView must throw a RuntimeException with exactly this message.
			adapter.addView(new View(app));
			fail("a plain view was taken");
		} catch (RuntimeException expected) {
			assertEquals("Not supported with MergeSpinnerAdapter", expected.getMessage());
		}
	}
}
