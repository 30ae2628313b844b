package com.lanlelin.aspectjutil.adviseutil;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;

/**
 * Helpers for advice.
 */
public class Util {
	/**
	 * Describes a join point for logs.
	 * @param joinPoint				The join point
	 * @param enclosingStaticPart	Static part of the enclosing join point; <code>null</code> leaves it out.
	 * @return	The join point's signature and source location, this, target and arguments,
	 * followed by the enclosing join point's signature and source location when given.
	 */
	public static String getJoinPointInfo(JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
		StringBuilder stringBuilder = new StringBuilder(String.format(
				"%1$s at %2$s%n\tthis: %3$s%n\ttarget: %4$s%n\targs: %5$s",
				joinPoint.toLongString(),
				joinPoint.getSourceLocation(),
				joinPoint.getThis(),
				joinPoint.getTarget(),
				Arrays.toString(joinPoint.getArgs())));

		if (enclosingStaticPart != null) {
			stringBuilder.append(String.format(
					"%n\tenclosed by: %1$s at %2$s",
					enclosingStaticPart.toLongString(),
					enclosingStaticPart.getSourceLocation()));
		}

		return stringBuilder.toString();
	}
}
