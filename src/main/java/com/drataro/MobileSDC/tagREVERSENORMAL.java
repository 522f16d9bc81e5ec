/*
 * Package-private holder of a long flag and one command-index byte, without methods.
 */
package com.drataro.MobileSDC;

class tagREVERSENORMAL
{
	long           dwFlag;
	byte CmdIndex;
}
