package icy;

import icy.image.IcyBufferedImage;
import icy.main.Icy;
import icy.roi.ROI;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;
import icy.type.DataType;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVar;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarInteger;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.adufour.ezplug.EzVarSwimmingObject;
import plugins.adufour.vars.lang.Var;
import plugins.adufour.vars.lang.VarBoolean;
import plugins.adufour.vars.lang.VarDouble;
import plugins.adufour.vars.lang.VarInteger;
import plugins.adufour.vars.lang.VarROIArray;
import plugins.adufour.vars.lang.VarSequence;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.kernel.roi.roi2d.ROI2DRectangle;
import plugins.nchenouard.spot.Detection;
import plugins.nchenouard.spot.DetectionResult;
import plugins.nchenouard.spot.Spot;

/**
 * The host example: does the host's part for one plugin. It loads the plugin class, sets its
 * inputs by name from name=value arguments, runs it, prints what came out and what the swimming
 * pool holds.
 * 
 * Usage: HostExample pluginClass [name=value ...]
 */
public class HostExample
{
	public static void main(String[] args) throws Exception
	{
		Object plugin = Class.forName(args[0]).newInstance();
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			values.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

		if (plugin instanceof Block)
		{
			Block block = (Block) plugin;
			VarList in = new VarList();
			VarList out = new VarList();
			block.declareInput(in);
			block.declareOutput(out);
			for (Map.Entry<String, String> value : values.entrySet())
			{
				@SuppressWarnings("unchecked")
				Var<Object> var = (Var<Object>) in.get(value.getKey());
				if (var == null)
					throw new IllegalArgumentException("No input \"" + value.getKey() + "\"; the inputs are " + in.keySet());
				var.setValue(value(var, value.getValue()));
			}
			block.run();
			for (Map.Entry<String, Var<?>> var : out.entrySet())
				print(var.getKey(), var.getValue().getValue());
		}
		else
		{
			final List<EzVar<?>> shown = new ArrayList<EzVar<?>>();
			((EzPlug) plugin).run(new EzPlug.User()
			{
				@SuppressWarnings("unchecked")
				public void set(List<EzVar<?>> components)
				{
					shown.addAll(components);
					for (EzVar<?> var : components)
						if (values.containsKey(var.name))
							((EzVar<Object>) var).setValue(value(var, values.remove(var.name)));
					if (!values.isEmpty())
					{
						List<String> names = new ArrayList<String>();
						for (EzVar<?> var : components)
							names.add(var.name);
						throw new IllegalArgumentException("No input " + values.keySet() + "; the inputs are " + names);
					}
				}
			});
			for (EzVar<?> var : shown)
				print(var.name, var.getValue());
		}

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		System.out.println("Swimming pool:");
		for (SwimmingObject object : Icy.getMainInterface().getSwimmingPool().getObjects())
			print("-", object.getObject());
	}

	/** The argument read as the variable's type. */
	static Object value(Object var, String text)
	{
		if (var instanceof VarDouble || var instanceof EzVarDouble)
			return Double.valueOf(text);
		if (var instanceof VarInteger || var instanceof EzVarInteger)
			return Integer.valueOf(text);
		if (var instanceof VarBoolean || var instanceof EzVarBoolean)
			return Boolean.valueOf(text);
		if (var instanceof VarSequence || var instanceof EzVarSequence)
			return sequence(text);
		if (var instanceof VarROIArray)
			return rois(text);
		Object read = csv(text);
		if (!(var instanceof EzVarSwimmingObject))
			return read;
		SwimmingObject object = new SwimmingObject(read);
		Icy.getMainInterface().getSwimmingPool().add(object);
		return object;
	}

	/** WxHxT: T blank frames of W by H pixels, one Z. */
	static Sequence sequence(String text)
	{
		String[] size = text.split("x");
		Sequence sequence = new Sequence(text);
		for (int t = 0; t < Integer.parseInt(size[2]); t++)
			sequence.setImage(t, 0, new IcyBufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), 1, DataType.DOUBLE));
		return sequence;
	}

	/** x,y,w,h[,t];... : rectangles, at every frame when t is left out. */
	static ROI[] rois(String text)
	{
		ArrayList<ROI> rois = new ArrayList<ROI>();
		for (String rectangle : text.split(";"))
		{
			if (rectangle.trim().isEmpty())
				continue;
			double[] r = numbers(rectangle);
			ROI2DRectangle roi = new ROI2DRectangle(new Rectangle2D.Double(r[0], r[1], r[2], r[3]));
			if (r.length > 4)
				roi.setT((int) r[4]);
			rois.add(roi);
		}
		return rois.toArray(new ROI[0]);
	}

	/** A CSV file of track,t,x,y rows as a TrackGroup, or of t,x,y rows as a DetectionResult. */
	static Object csv(String path)
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines(new File(path).toPath());
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot read " + path, e);
		}
		LinkedHashMap<Integer, TrackSegment> tracks = new LinkedHashMap<Integer, TrackSegment>();
		DetectionResult detections = new DetectionResult();
		for (String line : lines)
		{
			if (line.trim().isEmpty() || !Character.isDigit(line.trim().charAt(0)) && line.trim().charAt(0) != '-')
				continue;
			double[] row = numbers(line);
			if (row.length == 3)
				detections.addDetection((int) row[0], new Spot(row[1], row[2], 0));
			else
			{
				if (!tracks.containsKey((int) row[0]))
					tracks.put((int) row[0], new TrackSegment());
				tracks.get((int) row[0]).addDetection(new Detection(row[2], row[3], 0, (int) row[1]));
			}
		}
		if (tracks.isEmpty())
			return detections;
		TrackGroup group = new TrackGroup(null);
		group.setDescription(new File(path).getName());
		for (TrackSegment track : tracks.values())
		{
			track.getDetectionList().sort(new Comparator<Detection>()
			{
				public int compare(Detection a, Detection b)
				{
					return a.getT() - b.getT();
				}
			});
			group.addTrackSegment(track);
		}
		return group;
	}

	static double[] numbers(String text)
	{
		String[] fields = text.split(",");
		double[] numbers = new double[fields.length];
		for (int i = 0; i < fields.length; i++)
			numbers[i] = Double.parseDouble(fields[i].trim());
		return numbers;
	}

	static void print(String name, Object value) throws IOException
	{
		if (value instanceof SwimmingObject)
			print(name, ((SwimmingObject) value).getObject());
		else if (value instanceof TrackGroup)
		{
			TrackGroup group = (TrackGroup) value;
			System.out.println(name + ": " + group.getDescription() + ", " + group.getTrackSegmentList().size() + " tracks (track,t,x,y)");
			for (int i = 0; i < group.getTrackSegmentList().size(); i++)
				for (Detection d : group.getTrackSegmentList().get(i).getDetectionList())
					System.out.println(String.format(Locale.ROOT, "%d,%d,%.2f,%.2f", i, d.getT(), d.getX(), d.getY()));
		}
		else if (value instanceof Workbook)
		{
			for (Sheet sheet : (Workbook) value)
			{
				System.out.println(name + ": sheet " + sheet.getSheetName());
				for (Row row : sheet)
				{
					StringBuilder cells = new StringBuilder();
					for (int c = 0; c < row.getLastCellNum(); c++)
						cells.append(c == 0 ? "" : ",").append(row.getCell(c));
					System.out.println(cells);
				}
			}
		}
		else if (value instanceof Sequence)
			print(name, (Sequence) value);
		else if (value == null || value instanceof Number || value instanceof Boolean)
			System.out.println(name + " = " + value);
		else
			System.out.println(name + ": " + value.getClass().getSimpleName());
	}

	/** Its size, each frame's mean and max, and its first frame as a grey PNG. */
	static void print(String name, Sequence sequence) throws IOException
	{
		int w = sequence.getSizeX();
		int h = sequence.getSizeY();
		System.out.println(name + ": " + sequence.getName() + ", " + w + "x" + h + ", " + sequence.getSizeZ() + " Z, " + sequence.getSizeT() + " T");
		for (int t = 0; t < sequence.getSizeT(); t++)
		{
			double sum = 0;
			double max = Double.NEGATIVE_INFINITY;
			for (double v : sequence.getImage(t, 0).getDataXYAsDouble(0))
			{
				sum += v;
				max = Math.max(max, v);
			}
			System.out.println(String.format(Locale.ROOT, "t=%d mean=%.2f max=%.2f", t, sum / (w * h), max));
		}
		if (sequence.getSizeT() == 0)
			return;
		double[] data = sequence.getImage(0, 0).getDataXYAsDouble(0);
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : data)
		{
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < data.length; i++)
			png.getRaster().setSample(i % w, i / w, 0, max > min ? (int) (255 * (data[i] - min) / (max - min)) : 0);
		File file = new File(name.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
		ImageIO.write(png, "png", file);
		System.out.println("first frame written to " + file);
	}
}
