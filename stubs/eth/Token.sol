// Stand-in token for the local chain: the ERC20 Transfer event and transfer() that emits it; and a payout
// contract whose pay(token) has the token pay 1 token to the caller, with shorter call data than transfer().
// SPDX-License-Identifier: MIT
pragma solidity ^0.8.0;

contract Token {
	event Transfer(address indexed from, address indexed to, uint256 value);

	function transfer(address to, uint256 value) public returns (bool) {
		emit Transfer(msg.sender, to, value);
		return true;
	}
}

contract Payer {
	function pay(Token token) public {
		token.transfer(msg.sender, 1 ether);
	}
}
