/*
 * Holds a named, ordered list of commands; render runs them in insertion order against the given
 * pass. The enabled flag is only stored and read here, and render does not check it.
 */
package com.ixledex.pipeline;

import app.render.PostProcessPass;
import com.ixledex.util.Array;

public final class Stage {
	
	public Stage(String name) {
		this.name = name; commands = new Array<Command>(); this.enabled = true; }
	
	private final String name;
	private final Array<Command> commands;
	private boolean enabled;
	
	public final void addCommand(Command command) {
		this.commands.add(command); }
	public final Iterable<Command> getCommands() {
		return this.commands; }
	public final String getId() {
		return this.name; }
	public final boolean isEnabled() {
		return this.enabled; }
	protected final void render(PostProcessPass pass) {
		// The index loop reads the live size, so a command appended during execution would also
		// run in this pass.
		for (int i=0; i < this.commands.size(); i++) this.commands.get(i).execute(pass); }
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled; }
	@Override
	public final String toString() {
		return this.name; }
}
